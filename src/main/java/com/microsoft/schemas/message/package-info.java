/**
 * Sets the default XML namespace for JAXB types declared in this package.
 */
@XmlSchema(namespace = "http://schemas.microsoft.com/Message")
package com.microsoft.schemas.message;

import javax.xml.bind.annotation.XmlSchema;
