// Stand-in for lib.core.common.Origin, which the store's Wrapper holds and nothing else uses: a
// type only, with no members, since no caller reads any.
package lib.core.common;

public class Origin {
}
