// Stand-in for the host platform (not the platform itself): the kinds of join.
package kd.bos.algo;

public enum JoinType {
	INNER, LEFT
}
