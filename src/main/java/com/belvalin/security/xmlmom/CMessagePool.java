/*
 * Empty class with no fields or methods; it holds nothing.
 */
package com.belvalin.security.xmlmom;

public class CMessagePool {
}
