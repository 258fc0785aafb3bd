package com.renvetro.rio.registry.internal.util.jaxb;

import com.renvetro.rio.registry.RegistryServiceException;
import com.renvetro.rio.registry.internal.util.SimpleReusableInstancePool;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * A pool of {@link Marshaller}s.
 */
public final class MarshallerPool extends SimpleReusableInstancePool<Marshaller> {

    private final JAXBContext bindContext;

    /**
     * Constructs a {@code MarshallerPool} using the specified
     * {@link JAXBContext}.
     *
     * @param context JAXB Context used to build {@code Marshaller}s.
     */
    public MarshallerPool(final JAXBContext context) {
        // Rejecting null here raises the error at construction rather than at the first checkOut.
        if (context == null) {
            throw new IllegalArgumentException("The specified JAXB Context is null.");
        }

        this.bindContext = context;
    }

    /**
     * Creates a JAXB Marshaller instance with a formatted output property set.
     *
     * @return JAXB Marshaller.
     */
    @Override
    protected Marshaller create() {
        try {
            final Marshaller marshaller = this.bindContext.createMarshaller();
            // Every marshaller from this pool pretty-prints, so all documents written through it
            // are indented.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            return marshaller;

        } catch (JAXBException e) {
            // create declares no checked exception, so the JAXB failure reaches the checkOut
            // caller unchecked.
            throw new RegistryServiceException("Could not create a Marshaller instance.", e);
        }
    }
}
