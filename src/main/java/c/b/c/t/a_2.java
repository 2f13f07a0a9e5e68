package c.b.c.t;

import c.b.c.s.b_2;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class a_2<T> {
  final Type b;
  final Class<? super T> a;
  final int c_4;

  /**
   * Reads T from the generic superclass, so this only works from a subclass with a concrete type
   * argument. The hash is computed once, since the type never changes.
   */
  protected a_2() {
    b = b(getClass());
    a = (Class<? super T>) b_2.f(b);
    c_4 = b.hashCode();
  }

  a_2(Type type) {

    c.b.c.s.a_2.a(type);
    this.b =b_2.c(type);
    a = (Class<? super T>) b_2.f(b);
    c_4 = b.hashCode();
  }

  public static <T> a_2<T> a(Class<T> type) {
    return new a_2<T>(type);
  }

  public static a_2<?> a(Type type) {
    return new a_2<Object>(type);
  }

  // Canonical form of the first type argument of the class's generic superclass.
  static Type b(Class<?> subclass) {
    Type superclass = subclass.getGenericSuperclass();
    // A raw superclass carries no type argument to read.
    if (superclass instanceof Class) {
      throw new RuntimeException("Missing type parameter.");
    }
    return b_2.c(
        ((ParameterizedType) superclass).getActualTypeArguments()[0]);
  }

  public final Class<? super T> a() {
    return a;
  }

  public final Type b() {
    return b;
  }

  @Override public final boolean equals(Object o) {
    return o instanceof a_2<?>
        && b_2.a(b, ((a_2<?>) o).b);
  }

  @Override public final int hashCode() {
    return c_4;
  }

  @Override public final String toString() {
    return b_2.i(b);
  }
}
