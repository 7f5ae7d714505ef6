package com.belvalin.security.scmutils;

class FieldChild extends FieldBase
{
	// Hides FieldBase.value rather than overriding it
	public int value = 4;
}
