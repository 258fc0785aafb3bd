package com.renvetro.rio.umb.publish.internal;

import com.renvetro.rio.registry.RegistryService;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.umb.client.AbstractUmbClient;
import com.renvetro.rio.umb.publish.UmbPublishCallbackHandler;
import com.renvetro.rio.umb.publish.UmbPublisher;

/**
 * <p>Abstract implementation of {@code UmbPublisher} containing information common to all UMB Publishers.</p>
 * @param <T> - The type of the data.
 * @see UmbPublisher
 */
public abstract class AbstractUmbPublisher<T> extends AbstractUmbClient implements UmbPublisher<T> {
    /**
     * The handler is supplied only through the second constructor; the first one leaves this field
     * null.
     */
    private final UmbPublishCallbackHandler umbPublishCallbackHandler;  // may be null

    // ===========================================================================
    /**
     * <p>Constructor.</p>
     * @param registryService - instance of {@code RegistryService}.
     * @param environment - instance of {@code Environment}.
     * @param configuration - instance of {@code Configuration}.
     */
    protected AbstractUmbPublisher(RegistryService registryService, Environment environment, Configuration configuration) {
        super(registryService, environment, configuration);
        // Without a handler the field stays null, so callers of getUmbPublishCallbackHandler must
        // handle null.
        umbPublishCallbackHandler = null;
    }

    /**
     * <p>The overloaded Constructor which accepts a Callback Handler.</p>
     * @param registryService - instance of {@code RegistryService}.
     * @param environment - instance of {@code Environment}.
     * @param configuration - instance of {@code Configuration}.
     * @param umbPublishCallbackHandler - A reference to the {@code UmbPublishCallbackHandler} object.
     *                                    It is used to handle UMB Client Statistics and Heart Beat callbacks.
     */
    protected AbstractUmbPublisher(RegistryService registryService, Environment environment, Configuration configuration,
                                   UmbPublishCallbackHandler umbPublishCallbackHandler) {
        super(registryService, environment, configuration);
        // The handler is stored as given; a null here has the same effect as the shorter
        // constructor.
        this.umbPublishCallbackHandler = umbPublishCallbackHandler;
    }

    /**
     * <p>Getter method for the UMB Publish Callback Handler of this UMB Client.</p>
     * @return A reference to the {@code UmbPublishCallbackHandler} for this UMB Publisher, may be null.
     */
    public UmbPublishCallbackHandler getUmbPublishCallbackHandler() {
        // The field is final, so this returns the same instance, or null, for the publisher's
        // whole lifetime.
        return umbPublishCallbackHandler;
    }
}
