package com.renvetro.rio.umb.subscribe.payload.internal.jms;

import com.renvetro.rio.registry.data.expansion.XPathConfiguration;
import com.renvetro.rio.umb.payload.Payload;
import com.renvetro.rio.umb.payload.Payload.Key;
import com.renvetro.rio.umb.subscribe.exception.MessageConversionException;
import com.renvetro.rio.umb.subscribe.internal.jms.JmsMessageConverter;
import com.renvetro.rio.umb.subscribe.payload.internal.extract.DataExtractor;
import com.renvetro.rio.umb.subscribe.payload.internal.extract.FIXPayloadExtractor;
import com.renvetro.rio.umb.subscribe.payload.internal.extract.XMLPayloadExtractor;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core logic for extracting <i>Meta Data</i> from a UMB JMS Message.
 *
 * @param <T>
 *            Content type
 * @param <P>
 *            P
 */
class JmsAutoPayloadConverter<T, P extends Payload<T>> implements JmsMessageConverter<P> {

  private static final Logger logger = LoggerFactory.getLogger(JmsAutoPayloadConverter.class);
  /**
   * The content converter for this message.
   */
  private final JmsMessageConverter<T> messageConverter;
  /**
   * Map of JMS Bean Property implementations used to deterimen Meta Data.
   */
  private static Map<Key, PropertyDescriptor> metaDataBeanPropertyAccessors;
  /**
   * The extra meta-data for this message.
   */
  private final Map<Key, Object> metaData;

  /**
   * The extracter to get the value from xml/fix message.
   */
  protected final DataExtractor     extractor;

  /**
   * Creates a new JmsAutoPayloadConverter.
   *
   * @param messageConverter
   *            messageConverter
   * @param metaData
   *            metaData
   * @param xpathConfig
   *            xpathConfig
   */
  public JmsAutoPayloadConverter(final JmsMessageConverter<T> messageConverter, final Map<Key, Object> metaData,
		  final XPathConfiguration xpathConfig) {
    this.messageConverter = messageConverter;
    this.metaData = metaData;
    
    // The type is compared case-insensitively. Anything other than "FIX" gets the XML extractor.
    // With no configuration the extractor is null, and payloads are built without one.
    if (xpathConfig != null) {
        if (xpathConfig.getType().equalsIgnoreCase("FIX")) {
            extractor = new FIXPayloadExtractor(xpathConfig, xpathConfig.getSpec());

        } else {
            extractor = new XMLPayloadExtractor(xpathConfig);
        }
    } else {
        extractor = null;
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public P convert(final Message jmsMessage) throws MessageConversionException {

    // Metadata is rebuilt for every message, so per-message JMS values never leak into the shared
    // subscription metadata.
    final Map<Key, Object> msgMetaData = createMetaData(jmsMessage, metaData);
    final JmsPayload<T> payload = new JmsPayload<T>(jmsMessage, messageConverter.convert(jmsMessage), msgMetaData, extractor);

    return (P) payload;
  }

  /**
   * Initilise and access the Map of JMS Bean Property implementations used to deterimen Meta Data.
   *
   * @return metaDataBeanPropertyAccessors
   */
  private static final synchronized Map<Key, PropertyDescriptor> getMetaDataBeanPropertyAccessors() {

    // Built lazily once per class under the class lock. If introspection fails, an empty map is
    // still cached and introspection is never retried, so only subscription metadata is used from
    // then on.
    if (metaDataBeanPropertyAccessors == null) {
      final Map<Key, PropertyDescriptor> map = new HashMap<Key, PropertyDescriptor>();
      try {
        // Only JMSTimestamp and JMSRedelivered are mapped (see jmsValueOf). Every other Message
        // bean property is ignored.
        final BeanInfo beanInfo = Introspector.getBeanInfo(Message.class);
        for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
          final Key key = jmsValueOf(descriptor.getName());
          if (key != null) {
            map.put(key, descriptor);
          }
        }
      } catch (IntrospectionException e) {
        logger.warn("Failed to initialise the UMB Payload Meta Data mechanism. ", e);
      }

      metaDataBeanPropertyAccessors = Collections.unmodifiableMap(map);
    }

    return metaDataBeanPropertyAccessors;
  }

  /**
   * Determine a Map of extra Payload Meta Data from a JMS MEssage.
   *
   * @param jmsMsg
   *            jmsMsg
   * @param metaData
   *            metaData
   * @return Map of extra Payload Meta Data
   */
  protected static final Map<Key, Object> createMetaData(final Message jmsMsg, final Map<Key, Object> metaData) {
    // Starts from a copy of the subscription metadata. Message values then overwrite the same
    // keys.
    final Map<Key, Object> properties = new HashMap<Key, Object>(metaData);

    final Iterator<Map.Entry<Key, PropertyDescriptor>> it = getMetaDataBeanPropertyAccessors().entrySet().iterator();
    while (it.hasNext()) {
      final Map.Entry<Key, PropertyDescriptor> entry = it.next();

      try {
        final Object value = entry.getValue().getReadMethod().invoke(jmsMsg);
        // A null property value leaves any configured value for that key in place.
        if (value != null) {
          properties.put(entry.getKey(), value);
        }
      } catch (Exception e) {
        logger.warn("Failed to determine the Message Meta Data. ", e);
      }
    }

    // Callers get a read-only view.
    return Collections.unmodifiableMap(properties);
  }

  /**
   * Access to the configured Mesage Content Converter.
   *
   * @return messageConverter.
   */
  protected final JmsMessageConverter<T> getMessageConverter() {
    return messageConverter;
  }

  /**
   * Access to the additional Payload Meta Data for this Subscription.
   *
   * @return Payload Meta Data for this Subscription
   */
  protected final Map<Key, Object> getMetaData() {
    return metaData;
  }

  /**
   * Map UMB/JMS Message Bean property/field name to our UMB Payload Meta Data key value.
   *
   * @param propertyName
   *            propertyName
   * @return UMB/JMS Message Bean property/field name to our UMB Payload Meta Data key value, or null.
   */
  private static final Key jmsValueOf(final String propertyName) {

    // Returns null for every unmapped property name, which the caller treats as "skip".
    Key key = null;

    if (propertyName.equals("JMSTimestamp")) {
      key = Key.CREATION_TIME_AT_SOURCE;
    } else if (propertyName.equals("JMSRedelivered")) {
      key = Key.IS_REDELIVERED;
    }

    return key;
  }
}
