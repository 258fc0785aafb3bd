/*
 * Sends SOAP requests over HTTP to a list of registry servers, moving to the next server when one
 * fails, and falls back to locally backed-up configuration when no server was reachable at
 * construction. The constructor reads a semicolon-separated URL list and probes each entry with a
 * TCP connect. It keeps the reachable ones in umbURLs and fixes the offline flag for the life of
 * the instance. Each public operation tries those URLs in order through its *Impl method, stops at
 * the first success, and wraps the last failure if every URL fails. The *Impl methods build a
 * request body and send it through callUMBServer; configuration calls then cut the return element
 * out of the response text and unmarshal it with JAXB.
 */
package com.renvetro.rio.registry.internal.http;

import com.renvetro.rio.registry.RegistryServiceException;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.data.expansion.XPathConfiguration;
import com.renvetro.rio.registry.exception.InvalidConfigurationException;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.registry.internal.AbstractRegistryService;

import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientRegistryService extends AbstractRegistryService {

	private final String PROPERTY_REGISTRY_SERVICE_URL_LIST = "rio.registry.service.url.list";

	/**
	 * Value in milliseconds, applied as both connect and read timeout on every HTTP call; absent
	 * or blank means DEFAULT_REQUEST_TIMEOUT.
	 */
	private final String PROPERTY_REGISTRY_SERVICE_REQUEST_TIMEOUT = "rio.registry.service.request.timeout";
	private final String REGISTRY_SERVICE_URI = "/ws/registry";

	/**
	 * String.format fills the %s slots in order: environment name, client key, then the escaped
	 * details or statistics for start and report. The name and key go in as they are; only the
	 * third value passes through escapeXML.
	 */
	private final String REQ_TEMPLATE_GETCONFIGURATION = "<ns2:getConfiguration xmlns:ns2=\"http://registry.rio.renvetro.com/\"><environment>%s</environment><clientKey>%s</clientKey></ns2:getConfiguration>";
	private final String REQ_TEMPLATE_START = "<ns2:start xmlns:ns2=\"http://registry.rio.renvetro.com/\"><environment>%s</environment><clientKey>%s</clientKey><clientDetails>%s</clientDetails></ns2:start>";
	private final String REQ_TEMPLATE_STOP = "<ns2:stop xmlns:ns2=\"http://registry.rio.renvetro.com/\"><environment>%s</environment><clientKey>%s</clientKey></ns2:stop>";
	private final String REQ_TEMPLATE_HEARTBEAT = "<ns2:heartbeat xmlns:ns2=\"http://registry.rio.renvetro.com/\"><environment>%s</environment><clientKey>%s</clientKey></ns2:heartbeat>";
	private final String REQ_TEMPLATE_REPORT = "<ns2:report xmlns:ns2=\"http://registry.rio.renvetro.com/\"><environment>%s</environment><clientKey>%s</clientKey><statistics>%s</statistics></ns2:report>";
	/**
	 * callUMBServer wraps every request body in this envelope before posting it.
	 */
	private final String REQ_TEMPLATE_SOAP = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>%s</S:Body></S:Envelope>";
	/**
	 * Gives the text cut from inside the return element a root named configuration, so the
	 * Configuration unmarshaller can read it.
	 */
	private final String UNM_TEMPLATE_CONFIGURATION = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><configuration>%s</configuration>";
	private final String REQ_TEMPLATE_GET_SUBSCRIBER_MAP_EXTRACTER = "<ns2:getSubscriberMapExtracter xmlns:ns2=\"http://registry.rio.renvetro.com/\"><environment>%s</environment><clientKey>%s</clientKey></ns2:getSubscriberMapExtracter>";
	private final Logger logger = LoggerFactory.getLogger(HttpClientRegistryService.class);

	/**
	 * Holds only the servers that answered the probe, each with REGISTRY_SERVICE_URI appended and
	 * in listed order. initialize fills it once and every failover loop reads it.
	 */
	private final List<URL> umbURLs = new ArrayList<URL>();

	private final int DEFAULT_REQUEST_TIMEOUT = 10000; // millisecs
	private final int httpRequestTimeout;

	/**
	 * Final and set once from initialize, so this instance stays in the mode it started in;
	 * servers are not probed again later.
	 */
	private final boolean isOffline;

	/**
	 * Both unmarshallers are created in initialize and shared by all calls on this instance; this
	 * one reads Configuration, the next one XPathConfiguration.
	 */
	private Unmarshaller jaxb;

	private Unmarshaller jaxbXPathConfiguration;

	public HttpClientRegistryService(Environment env, File localBackupDir, Properties configuration) {
		super(env, localBackupDir, configuration);
		String urlList = configuration.getProperty(PROPERTY_REGISTRY_SERVICE_URL_LIST);
		if (urlList == null) {
			throw new InvalidConfigurationException("HttpClientRegistryService(): UMB Server URL list is null");
		} else if (urlList.trim().isEmpty()) {
			throw new InvalidConfigurationException("HttpClientRegistryService(): UMB Server URL list is blank");
		}
		// An empty segment, as in "a;;b", fails URL parsing inside initialize, is logged, and is
		// skipped rather than aborting construction.
		this.isOffline = this.initialize(urlList.split(";"));
		String timeout = configuration.getProperty(PROPERTY_REGISTRY_SERVICE_REQUEST_TIMEOUT);
		// The untrimmed value is passed to Integer.parseInt, so any text it rejects makes the
		// constructor throw NumberFormatException.
		this.httpRequestTimeout = (timeout == null) || timeout.trim().isEmpty() ? DEFAULT_REQUEST_TIMEOUT : Integer.parseInt(timeout);
	}

	@Override
	public Configuration start(final Environment environment, final String clientKey, String clientDetails) throws RegistryServiceException {

		Configuration cfg = null;

		if (!this.isOffline()) {
			Exception error = null;
			// When online, umbURLs has at least one entry, so the loop either sets cfg or leaves
			// an exception in error.
			for (URL url : this.umbURLs) {
				try {
					cfg = this.startImpl(url, environment, clientKey, clientDetails);
					// Clearing error matters because an earlier URL's failure left it set;
					// otherwise a success on a later server would still be reported as failure.
					error = null;
					break;
				} catch (Exception ex) {
					error = ex;
				}
			}

			// error is non-null only when every URL failed, and it carries the last server's
			// exception as the cause.
			if (error != null) {
				throw new RegistryServiceException(
						"start(): failed to start UMB Client: " + clientKey, error);
			}

			// Backup happens only after a successful online call; the offline branch below reads
			// that same store through load.
			this.backup(cfg);
			
		} else {
			this.logger.warn("start(): *** OFF-LINE *** using the local backup of configuration for: {}", clientKey);
			cfg = this.load(clientKey);
		}

		return cfg;
	}

	@Override
	public Configuration getConfiguration(final Environment environment, final String clientKey) throws RegistryServiceException {

		Configuration cfg = null;

		if (!this.isOffline()) {
			Exception error = null;
			// Same failover as start, minus the details argument.
			for (URL url : this.umbURLs) {
				try {
					cfg = this.getConfigurationImpl(url, environment, clientKey);
					error = null;
					break;
				} catch (Exception ex) {
					error = ex;
				}
			}

			if (error != null) {
				throw new RegistryServiceException(
						"getConfiguration(): failed to get configuration for UMB Client: " + clientKey, error);
			}

			this.backup(cfg);
		} else {
			this.logger.warn("getConfiguration(): *** OFF-LINE *** using the local backup of configuration for: {}", clientKey);
			cfg = this.load(clientKey);
		}

		return cfg;
	}

	@Override
	public void heartbeat(final Environment environment, final String clientKey) throws RegistryServiceException {

		if (!this.isOffline()) {
			Exception error = null;
			// Same failover. There is nothing to back up, and in offline mode the method only logs
			// and returns normally without contacting anything.
			for (URL url : this.umbURLs) {
				try {
					this.heartbeatImpl(url, environment, clientKey);
					error = null;
					break;
				} catch (Exception ex) {
					error = ex;
				}
			}

			if (error != null) {
				throw new RegistryServiceException(
						"heartbeat(): failed to send heartbeat for UMB Client: " + clientKey, error);
			}
		} else {
			this.logger.warn(
					"heartbeat(): *** OFF-LINE *** no hearatbit will be sent for UMB Client: " + clientKey);
		}
	}

	@Override
	public void report(final Environment environment, final String clientKey, final String statistics) throws RegistryServiceException {

		if (!this.isOffline()) {
			Exception error = null;
			// Same failover as heartbeat, carrying the statistics text, which must not be null
			// because escapeXML rejects null.
			for (URL url : this.umbURLs) {
				try {
					this.reportImpl(url, environment, clientKey, statistics);
					error = null;
					break;
				} catch (Exception ex) {
					error = ex;
				}
			}

			if (error != null) {
				throw new RegistryServiceException(
						"report(): failed to send statistics for UMB Client: " + clientKey, error);
			}
		} else {
			this.logger.warn("report(): *** OFF-LINE *** no statistics will be sent for UMB Client: " + clientKey);
		}
	}

	@Override
	public void stop(final Environment environment, final String clientKey) throws RegistryServiceException {

		if (!this.isOffline()) {
			Exception error = null;
			// Same failover as heartbeat.
			for (URL url : this.umbURLs) {
				try {
					this.stopImpl(url, environment, clientKey);
					error = null;
					break;
				} catch (Exception ex) {
					error = ex;
				}
			}

			if (error != null) {
				throw new RegistryServiceException("stop(): failed to send stop notification for UMB Client: " + clientKey,
						error);
			}
		} else {
			this.logger.warn(
					"stop(): *** OFF-LINE *** no stop notification will be sent for UMB Client: " + clientKey);
		}
	}

	/**
	 * Returns true, meaning offline, when no listed URL accepted a TCP connection; it also builds
	 * the unmarshallers, so it must run before any request.
	 */
	private boolean initialize(final String... urlList) {
		try {
			this.jaxb = JAXBContext.newInstance(Configuration.class).createUnmarshaller();
			this.jaxbXPathConfiguration = JAXBContext.newInstance(XPathConfiguration.class).createUnmarshaller();
		} catch (Exception ex) {
			// Thrown from the constructor, so an instance never exists without both unmarshallers.
			throw new RegistryServiceException("initialize(): failed to initialize unmarshaller", ex);
		}

		this.logger.info("initialize(): testing UMB Server URLs ...");
		for (String s : urlList) {
			URL url = null;
			try {
				url = new URL(s.trim());
				Socket socket = null;
				try {
					socket = new Socket();
					// Each listed server is probed once, with a fixed 1000 ms TCP connect that
					// ignores the request timeout. A URL with no explicit port is probed on its
					// protocol's default port.
					socket.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()), 1000);
					this.umbURLs.add(new URL(url + REGISTRY_SERVICE_URI));
					this.logger.debug("initialize(): active URL found at: {}", url);
				} catch (Exception ex) {
					this.logger.warn("initialize(): URL is not reachable: {}", url, ex);
				} finally {
					try {
						if (socket != null) {
							socket.close();
						}
					} catch (Exception e) {
						this.logger.error("initialize(): failed to close socket for URL: {}", url, e);
					}
				}
			} catch (Exception ex) {
				this.logger.error("initialize(): failed to test URL: {}", s, ex);
			}
		}

		// True also when every entry was malformed, since those never reach the add above.
		boolean offline = this.umbURLs.size() == 0;
		if (offline) {
			this.logger.warn("initialize(): failed to reach all UMB Servers listed in: rio_registry.properties");
			this.logger.warn("\n\n*** STARTING IN OFF-LINE MODE AND USING LOCALLY BACKED-UP DATA, WHERE POSSIBLE ***\n");
		}

		return offline;
	}

	private Configuration getConfigurationImpl(final URL url, final Environment env, final String key) throws Exception {

		this.logger.debug("getConfigurationImpl(): requesting configuration for: {}, {} ...", key, env.name());

		String raw = this.callUMBServer(url, String.format(REQ_TEMPLATE_GETCONFIGURATION, env.name(), key));

		// rix + 8 skips the eight characters of "<return>"; for "…<return><a>1</a></return>…" the
		// text passed on is "<a>1</a>", wrapped as "<configuration><a>1</a></configuration>".
		int rix = raw.indexOf("<return>");
		if (rix < 0) {
			throw new RegistryServiceException("getConfigurationImpl(): invalid SOAP response:\n\n" + raw + "\n");
		}

		return (Configuration) this.jaxb.unmarshal(new StringReader(String.format(UNM_TEMPLATE_CONFIGURATION, raw.substring(rix + 8, raw.lastIndexOf("</return>")))));
	}

	private Configuration startImpl(final URL url, final Environment env, final String key, final String details) throws Exception {

		this.logger.debug("startImpl(): sending start notification for: {}, {} ...", key, env.name());

		// A null details value throws from escapeXML before any request is sent, which counts as a
		// failure for every URL in turn.
		String raw = this.callUMBServer(url, String.format(REQ_TEMPLATE_START, env.name(), key, this.escapeXML(details)));

		int rix = raw.indexOf("<return>");
		if (rix < 0) {
			throw new RegistryServiceException("startImpl(): invalid SOAP response:\n\n" + raw + "\n");
		}

		return (Configuration) this.jaxb.unmarshal(new StringReader(String.format(UNM_TEMPLATE_CONFIGURATION, raw.substring(rix + 8, raw.lastIndexOf("</return>")))));
	}

	private void stopImpl(final URL url, final Environment env, final String key) throws Exception {
		this.logger.debug("stopImpl(): sending stop notification for: {}, {} ...", key, env.name());
		// The response body is discarded; only a non-200 status, which callUMBServer turns into an
		// exception, marks the call as failed.
		this.callUMBServer(url, String.format(REQ_TEMPLATE_STOP, env.name(), key));
	}

	private void heartbeatImpl(final URL url, final Environment env, final String key) throws Exception {
		this.logger.debug("heartbeatImpl(): sending heartbeat for: {}, {} ...", key, env.name());
		this.callUMBServer(url, String.format(REQ_TEMPLATE_HEARTBEAT, env.name(), key));
	}

	private void reportImpl(final URL url, final Environment env, final String key, final String details) throws Exception {
		this.logger.debug("reportImpl(): sending statistics for: {}, {} ...", key, env.name());
		this.callUMBServer(url, String.format(REQ_TEMPLATE_REPORT, env.name(), key, this.escapeXML(details)));
	}

	/**
	 * Returns the whole response body as text for a 200 status; any other status throws, so the
	 * caller's failover loop moves to the next URL.
	 */
	private String callUMBServer(final URL url, final String msg) throws Exception {

		this.logger.trace("callUMBServer(): sending request to UMB server: {}\n\n{}\n", url, msg);

		String soap = String.format(REQ_TEMPLATE_SOAP, msg);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		// A connect or read timeout surfaces as an exception, and the caller then tries the next
		// server.
		connection.setConnectTimeout(this.httpRequestTimeout);
		connection.setReadTimeout(this.httpRequestTimeout);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml");
		connection.setRequestProperty("Content-Length", String.valueOf(soap.length()));

		OutputStream out = connection.getOutputStream();
		out.write(soap.getBytes());
		out.close();

		// getResponseCode completes the exchange, so the status is known before the body or error
		// stream is chosen.
		boolean err = connection.getResponseCode() != HttpURLConnection.HTTP_OK;
		// With the end-of-input delimiter "\\Z", next() returns the remaining stream as one token;
		// an empty body makes Scanner throw NoSuchElementException.
		String raw = new Scanner(err ? connection.getErrorStream() : connection.getInputStream()).useDelimiter("\\Z").next();

		connection.disconnect();

		if (err) {
			// service returned an error
			int rix = raw.indexOf("<faultstring>");
			throw new RegistryServiceException(
					"callUMBServer(): server error: " + (rix < 0 ? raw : raw.substring(rix + 13, raw.lastIndexOf("</faultstring>"))));
		}

		return raw;
	}

	private boolean isOffline() {
		return this.isOffline;
	}

	/**
	 * Escapes the five XML special characters as named entities and all non-printable-ASCII
	 * characters as numeric references; null input throws.
	 */
	private String escapeXML(final String s) {
		if (s == null) {
			throw new RegistryServiceException("escapeXML(): details string cannot be null");
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<':
				b.append("&lt;");
				break;

			case '>':
				b.append("&gt;");
				break;

			case '"':
				b.append("&quot;");
				break;

			case '\'':
				b.append("&apos;");
				break;

			case '&':
				b.append("&amp;");
				break;

			default:
				// Only printable ASCII (32 to 126) is copied as-is. Anything else becomes a
				// numeric character reference, so tab (9) becomes "&#9;" and 'é' (233) becomes
				// "&#233;"; a surrogate pair becomes one reference to its code point.
				if ((c > 31) && (c < 127)) {
					b.append(c);
				} else {
					b.append("&#").append(s.codePointAt(i)).append(";");
					// For a surrogate pair this adds one more to i, so the loop's increment steps
					// past the low surrogate that the reference already covers.
					i += Character.charCount(s.codePointAt(i)) - 1;
				}
			}
		}
		return b.toString();
	}

	@Override
	public XPathConfiguration getSubscriberMapExtracter(final Environment environment, final String clientKey) throws RegistryServiceException {
		// Same failover as getConfiguration, but the result is backed up and loaded per client key
		// through the XPath-specific methods.
		XPathConfiguration cfg = null;

		if (!this.isOffline()) {
			Exception error = null;
			for (URL url : this.umbURLs) {
				try {
					cfg = this.getSubscriberMapExtracterImpl(url, environment, clientKey);
					error = null;
					break;
				} catch (Exception ex) {
					error = ex;
				}
			}

			if (error != null) {
				throw new RegistryServiceException(
						"getConfiguration(): failed to get configuration for UMB Client: " + clientKey, error);
			}

			this.backupXPathConfiguration(clientKey, cfg);
		} else {
			this.logger.warn("getConfiguration(): *** OFF-LINE *** using the local backup of configuration for: {}", clientKey);
			cfg = this.loadXPathConfiguration(clientKey);
		}

		return cfg;
	}

	private XPathConfiguration getSubscriberMapExtracterImpl(final URL url, final Environment env, final String key) throws Exception {

		this.logger.debug("getSubscriberMapExtracterImpl(): requesting configuration for: {}, {} ...", key, env.name());

		String raw = this.callUMBServer(url, String.format(REQ_TEMPLATE_GET_SUBSCRIBER_MAP_EXTRACTER, env.name(), key));

		// The return element, with the configuration's attributes (type, spec), is read as the
		// configuration root under its own name.
		int rix = raw.indexOf("<return");
		// rix + 7 skips "<return"; for "<return type=\"x\"><a/></return>" the unmarshalled text is
		// "<configuration type=\"x\"><a/></configuration>".
		if (rix < 0) {
			throw new RegistryServiceException(
					"getSubscriberMapExtracterImpl(): invalid SOAP response:\n\n" + raw + "\n");
		}

		return (XPathConfiguration) this.jaxbXPathConfiguration.unmarshal(new StringReader(
				"<configuration" + raw.substring(rix + 7, raw.lastIndexOf("</return>")) + "</configuration>"));
	}

}
