/*
 * Names the JDOM-based data set under a plain class name; it adds no members of its own.
 */
package com.belvalin.security.xmldb;

public class xmlDataSet extends xmlDataSetJDom
{
}
