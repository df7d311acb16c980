package com.britelin.pdom;

/**
 * Base class of node filters; subclasses declare their own test.
 */
public abstract class NodeFilter {
}
