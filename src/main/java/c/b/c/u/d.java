/*
 * Checked IOException subtype that carries only a caller-supplied message.
 */
package c.b.c.u;

import java.io.IOException;

public final class d extends IOException {

  public d(String message) {
    super(message);
  }
}
