/*
 * Declares an empty public class in this package.
 */
package com.britelin.pdom;

public class PackageInfo
{
}
