/*
 * JAXB registry whose one factory method returns a new MessageBody on each call.
 */
package com.microsoft.schemas.message;

import javax.xml.bind.annotation.XmlRegistry;

/**
 *
 * ObjectFactory
 *
 */
@XmlRegistry
public class ObjectFactory {

    public MessageBody createMessageBody() {
        return new MessageBody();
    }

}
