/*
 * Builds Guava Function objects that each read one position of a Pair, Triple or Quad, so a tuple
 * can be handed to any Guava code that takes a Function and reduced to a single element. Each
 * factory method returns an object that does no work until apply is called, and that object then
 * makes one getter call on the tuple it is given.
 */
package com.renrilin.utils;

import com.google.common.base.Function;

public class TupleFunctions {
  /**
   * Overloads are told apart by how many Class arguments are passed: two choose the Pair form,
   * three the Triple form and four the Quad form.
   */
  public static <T1, T2> Function<Pair<T1, T2>, T1> first(Class<T1> clz1, Class<T2> clz2) {
    // Every call builds a new anonymous instance with no state and no equals override, so two
    // results from the same call compare as unequal.
    return new Function<Pair<T1, T2>, T1>() {
      @Override
      public T1 apply(Pair<T1, T2> arg) {
        // A null pair throws NullPointerException here; a null element comes back as null.
        return arg.getOne();
      }
    };
  }

  public static <T1, T2> Function<Pair<T1, T2>, T2> second(Class<T1> clz1, Class<T2> clz2) {
    return new Function<Pair<T1, T2>, T2>() {
      @Override
      public T2 apply(Pair<T1, T2> arg) {
        return arg.getTwo();
      }
    };
  }

  public static <T1, T2, T3> Function<Triple<T1, T2, T3>, T1> first(Class<T1> clz1, Class<T2> clz2, Class<T3> clz3) {
    return new Function<Triple<T1, T2, T3>, T1>() {
      @Override
      public T1 apply(Triple<T1, T2, T3> arg) {
        return arg.getOne();
      }
    };
  }

  public static <T1, T2, T3> Function<Triple<T1, T2, T3>, T2> second(Class<T1> clz1, Class<T2> clz2, Class<T3> clz3) {
    return new Function<Triple<T1, T2, T3>, T2>() {
      @Override
      public T2 apply(Triple<T1, T2, T3> arg) {
        return arg.getTwo();
      }
    };
  }

  /**
   * The name third exists only in the three- and four-Class forms, so it never matches a Pair.
   */
  public static <T1, T2, T3> Function<Triple<T1, T2, T3>, T3> third(Class<T1> clz1, Class<T2> clz2, Class<T3> clz3) {
    return new Function<Triple<T1, T2, T3>, T3>() {
      @Override
      public T3 apply(Triple<T1, T2, T3> arg) {
        return arg.getThree();
      }
    };
  }

  public static <T1, T2, T3, T4> Function<Quad<T1, T2, T3, T4>, T1> first(Class<T1> clz1, Class<T2> clz2,
      Class<T3> clz3, Class<T4> clz4) {
    return new Function<Quad<T1, T2, T3, T4>, T1>() {
      @Override
      public T1 apply(Quad<T1, T2, T3, T4> arg) {
        return arg.getOne();
      }
    };
  }

  public static <T1, T2, T3, T4> Function<Quad<T1, T2, T3, T4>, T2> second(Class<T1> clz1, Class<T2> clz2,
      Class<T3> clz3, Class<T4> clz4) {
    return new Function<Quad<T1, T2, T3, T4>, T2>() {
      @Override
      public T2 apply(Quad<T1, T2, T3, T4> arg) {
        return arg.getTwo();
      }
    };
  }

  public static <T1, T2, T3, T4> Function<Quad<T1, T2, T3, T4>, T3> third(Class<T1> clz1, Class<T2> clz2,
      Class<T3> clz3, Class<T4> clz4) {
    return new Function<Quad<T1, T2, T3, T4>, T3>() {
      @Override
      public T3 apply(Quad<T1, T2, T3, T4> arg) {
        return arg.getThree();
      }
    };
  }

  /**
   * The name fourth has only this Quad form.
   */
  public static <T1, T2, T3, T4> Function<Quad<T1, T2, T3, T4>, T4> fourth(Class<T1> clz1, Class<T2> clz2,
      Class<T3> clz3, Class<T4> clz4) {
    return new Function<Quad<T1, T2, T3, T4>, T4>() {
      @Override
      public T4 apply(Quad<T1, T2, T3, T4> arg) {
        return arg.getFour();
      }
    };
  }

}
