// A small working replacement for the maker's lock library, written from this project's calls.
package com.britelin.util.lock;

/**
 * What a lock observer is told about: the token of a granted lock.
 */
public interface LockInfo {
}
