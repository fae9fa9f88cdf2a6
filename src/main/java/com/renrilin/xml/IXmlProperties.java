package com.renrilin.xml;

/**
 * Settings handed to a transformer that tweak how it reads and writes.
 */
public interface IXmlProperties {
}
