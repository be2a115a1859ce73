package com.microsoft.schemas.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The MessageBody type of the token service's message schema.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageBody")
public class MessageBody {

}
