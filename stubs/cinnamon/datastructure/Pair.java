// Stand-in for the Cinnamon core library's pair of values.
package cinnamon.datastructure;

public final class Pair<A, B> {

  public final A first;
  public final B second;

  private Pair(final A first, final B second) {
    this.first = first;
    this.second = second;
  }

  public static <A, B> Pair<A, B> of(final A first, final B second) {
    return new Pair<>(first, second);
  }

}
