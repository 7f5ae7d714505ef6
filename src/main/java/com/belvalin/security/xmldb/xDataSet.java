package com.belvalin.security.xmldb;

/**
 * The message data set: plain-text fields, qualified element names matched as written.
 */
public class xDataSet extends xmlDataSetPure
{
}
