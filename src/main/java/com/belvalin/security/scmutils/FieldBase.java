/*
 * Declares one public int field, value, initialised to 3, which FieldChild hides.
 */
package com.belvalin.security.scmutils;

class FieldBase
{
	public int value = 3;
}
