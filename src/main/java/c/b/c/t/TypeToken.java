/*
 * Captures a generic type at runtime, either from the type argument of a subclass's generic
 * superclass or from a given Type, and stores its canonical form, its raw class and a precomputed
 * hash. Equality compares only the canonical types through $Gson$Types, so a token built either
 * way for the same type is equal to the other.
 */
package c.b.c.t;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {
  final Type type;
  final Class<? super T> rawType;
  final int hashCode;

  /**
   * Reads T from the generic superclass, so this only works from a subclass with a concrete type
   * argument. The hash is computed once, since the type never changes.
   */
  protected TypeToken() {
    type = getSuperclassTypeParameter(getClass());
    rawType = (Class<? super T>) $Gson$Types.getRawType(type);
    hashCode = type.hashCode();
  }

  /**
   * The type is canonicalized first, so the raw class and the hash are both derived from the
   * canonical form; the precondition check rejects a null type before anything is stored.
   */
  TypeToken(Type type) {

    $Gson$Preconditions.checkNotNull(type);
    this.type = $Gson$Types.canonicalize(type);
    rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
    hashCode = this.type.hashCode();
  }

  /**
   * Typed by the class itself, so for example get(String.class) yields a TypeToken<String>.
   */
  public static <T> TypeToken<T> get(Class<T> type) {
    return new TypeToken<T>(type);
  }

  /**
   * A bare Type has no static type to bind, so the token is typed as Object and returned as a
   * wildcard.
   */
  public static TypeToken<?> get(Type type) {
    return new TypeToken<Object>(type);
  }

  // Canonical form of the first type argument of the class's generic superclass.
  static Type getSuperclassTypeParameter(Class<?> subclass) {
    Type superclass = subclass.getGenericSuperclass();
    // A raw superclass carries no type argument to read.
    if (superclass instanceof Class) {
      throw new RuntimeException("Missing type parameter.");
    }
    // Only the first type argument is read; canonicalizing it makes this token comparable with
    // tokens built by the Type constructor.
    return $Gson$Types.canonicalize(
        ((ParameterizedType) superclass).getActualTypeArguments()[0]);
  }

  public final Class<? super T> getRawType() {
    return rawType;
  }

  public final Type getType() {
    return type;
  }

  /**
   * Compares only the stored types, not the raw classes or hashes.
   */
  @Override public final boolean equals(Object o) {
    return o instanceof TypeToken<?>
        && $Gson$Types.equals(type, ((TypeToken<?>) o).type);
  }

  @Override public final int hashCode() {
    return hashCode;
  }

  @Override public final String toString() {
    return $Gson$Types.typeToString(type);
  }
}
