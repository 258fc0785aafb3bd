package com.renvetro.rio.registry.internal.util.jaxb;

import com.renvetro.rio.registry.RegistryServiceException;
import com.renvetro.rio.registry.internal.util.SimpleReusableInstancePool;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * A pool of {@link Unmarshaller}s.
 */
public final class UnmarshallerPool extends SimpleReusableInstancePool<Unmarshaller> {

    private final JAXBContext bindContext;

    /**
     * Constructs an {@code UnmarshallerPool} using the specified {@link JAXBContext}.
     *
     * @param context JAXB Context used to build {@code Unmarshaller}s.
     */
    public UnmarshallerPool(final JAXBContext context) {
        // Rejecting null here raises the error at construction rather than at the first checkOut.
        if (context == null) {
            throw new IllegalArgumentException("The specified JAXB Context is null.");
        }

        this.bindContext = context;
    }

    /**
     * Creates a JAXB unmarshaler.
     *
     * @return JAXB Unmarshaller
     */
    @Override
    protected Unmarshaller create() {
        try {
            // Unmarshallers are handed out with default properties; none are set here.
            return this.bindContext.createUnmarshaller();

        } catch (JAXBException e) {
            // create declares no checked exception, so the JAXB failure reaches the checkOut
            // caller unchecked.
            throw new RegistryServiceException("Could not create a Unmarshaller instance.", e);
        }
    }
}
