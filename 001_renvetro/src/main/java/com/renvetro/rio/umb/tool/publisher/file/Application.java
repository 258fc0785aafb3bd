package com.renvetro.rio.umb.tool.publisher.file;

import com.renvetro.rio.umb.exception.ConfigurationException;
import com.renvetro.rio.umb.exception.UmbException;
import com.renvetro.rio.umb.tool.publisher.file.exception.UmbFilePublishMessageException;
import com.renvetro.rio.umb.tool.publisher.file.exception.UmbFilePublishReflectionException;
import com.renvetro.rio.umb.util.OrderedProperties;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Application {

    private static final String IS_TRANSACTIONAL = "rio_umb.transactional";

    private static final String BEANS_CONFIG_FILE = "beansConfigFile";
    private static final String SKIP_RECORDS = "skipLines";
    private static final String PUBLISH_DELAY = "rio_umb.publishDelay";
    private static final String BATCH_SEND = "rio_umb.batchSize";
    private static final Logger logger = LoggerFactory.getLogger(Application.class);

    private static final String CLASS_NAME = "ClassName";

    /**
     * Ocean record separator character. It is composed of the STX character and the U+000A Unicode Transformation Format 8-bit encoded character
     */
    public static final String OCEAN_RECORD_SEPARATOR = String.valueOf('\u0002') + '\n';

    /**
     * Main method to run FilePublisher application.
     *
     * @param args list of files to be processed
     */
    public static void main(String[] args) {

        String beansConfigFile = null;
        int skipLines = 0;

        if (System.getProperty(BEANS_CONFIG_FILE) != null) {
            beansConfigFile = System.getProperty(BEANS_CONFIG_FILE);
        }

        if (System.getProperty(SKIP_RECORDS) != null) {
            String recordsToSkip = System.getProperty(SKIP_RECORDS);
            try {
                skipLines = Integer.parseInt(recordsToSkip);
            } catch (NumberFormatException e) {
                logger.error("Incorrect format for skipLines property. Expected integer, actual " + recordsToSkip);
                usage();
                System.exit(1);
            }
        }

        if ((args.length < 1) || (beansConfigFile == null)) {
            logger.error("Missing arguments or properties.");
            usage();
            System.exit(1);
        }

        try {
            new Application().start(args, beansConfigFile, skipLines);
        } catch (UmbException e) {
            logger.error("", e);
            // Do not swallow exceptions...
            System.exit(1);
        }
    }

    /**
     * Start file publish process.
     *
     * @param dataFileNames  list of files.
     * @param beansConfigFile configuration file
     * @throws UmbException in case there is an error.
     */
    public void start(String[] dataFileNames, String beansConfigFile) throws UmbException {
        start(dataFileNames, beansConfigFile, 0);
    }

    /**
     * Start file publish process.
     *
     * @param dataFileNames  list of files.
     * @param beansConfigFile configuration file
     * @param skipLines      number of records to skip
     * @throws UmbException in case there is an error.
     */
    public void start(String[] dataFileNames, String beansConfigFile, int skipLines) throws UmbException {
        Properties beansProps = new OrderedProperties();

        try (FileInputStream in = new FileInputStream(beansConfigFile)) {
            beansProps.load(in);
        } catch (IOException e) {
            throw new ConfigurationException("Unable to extract configurations from config file:" + beansConfigFile, e);
        }

        DataReader dataReader = createObject(beansProps, "fileReader");
        TranslationReader translationReader = createObject(beansProps, "translationReader");
        MessageExtracter extracter = createObject(beansProps, "extracter");
        MessageSender sender = createObject(beansProps, "sender");

        dataReader.setProperties(beansProps);
        translationReader.setProperties(beansProps);
        extracter.setProperties(beansProps);
        sender.setProperties(beansProps);

        // Validate Publish delay
        int delay = 0;
        int batch = 0;
        try {
            delay = Integer.parseInt(beansProps.getProperty(PUBLISH_DELAY, "0"));
        } catch (NumberFormatException e) {
            throw new ConfigurationException("Incorrect config value for " + PUBLISH_DELAY + " from config file:" + beansConfigFile, e);
        }

        try {
            batch = Integer.parseInt(beansProps.getProperty(BATCH_SEND, "0"));
        } catch (NumberFormatException e) {
            throw new ConfigurationException("Incorrect config value for " + BATCH_SEND + " from config file:" + beansConfigFile, e);
        }

        boolean isTransactional = beansProps.getProperty(IS_TRANSACTIONAL, "false").equalsIgnoreCase("true");

        translationReader.createTranslationMap();

        try {
            sender.init();

            for (String dataFile : dataFileNames) {
                if (isTransactional) {
                    validateFile(dataReader, translationReader, extracter, dataFile, skipLines);
                }
                if (delay > 0) {
                    processFileWithDelay(dataReader, translationReader, extracter, sender, dataFile, skipLines, delay);
                } else if (batch > 1) {
                    processFileWithBatchSend(dataReader, translationReader, extracter, sender, dataFile, skipLines, batch);
                } else {
                    processFile(dataReader, translationReader, extracter, sender, dataFile, skipLines);

                }
            }
        } finally {
            sender.shutdown();
        }
    }

    private void processFile(DataReader dataReader,
                             TranslationReader translationReader, MessageExtracter extracter, MessageSender sender,
                             String dataFile, int skipLines) {
        dataReader.setFileName(dataFile);
        dataReader.init();
        extracter.setFileReader(dataReader);
        String message = null;

        dataReader.skipLines(skipLines);

        do {
            message = extracter.getMessage(translationReader.getTranslationMap(), dataReader.readMessage());

            if (message != null) {
                sender.publish(message);

                logger.debug("start(): Message sent - {}", message);
            }
        } while (message != null);
        logger.info("start(): Successful processed file - {}", dataFile);
    }

    private void processFileWithDelay(DataReader dataReader,
                                      TranslationReader translationReader, MessageExtracter extracter, MessageSender sender,
                                      String dataFile, int skipLines, int delay) {
        dataReader.setFileName(dataFile);
        dataReader.init();
        extracter.setFileReader(dataReader);
        String message = null;

        dataReader.skipLines(skipLines);

        do {
            message = extracter.getMessage(translationReader.getTranslationMap(), dataReader.readMessage());

            if (message != null) {
                sender.publish(message);

                logger.debug("start(): Message sent - {}", message);

                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // Do nothing
                }
            }
        } while (message != null);
        logger.info("start(): Successful processed file - {}", dataFile);
    }

    private void processFileWithBatchSend(DataReader dataReader,
                                          TranslationReader translationReader, MessageExtracter extracter, MessageSender sender,
                                          String dataFile, int skipLines, int batch) {
        dataReader.setFileName(dataFile);
        dataReader.init();
        extracter.setFileReader(dataReader);
        String message = null;
        StringBuilder batchMessage = new StringBuilder();
        int messageCount = 0;

        dataReader.skipLines(skipLines);

        do {
            message = extracter.getMessage(translationReader.getTranslationMap(), dataReader.readMessage());

            if (message != null) {
                if (messageCount > 0) {
                    batchMessage.append(OCEAN_RECORD_SEPARATOR);
                }

                batchMessage.append(message);

                messageCount++;

                if (messageCount >= batch && batchMessage.length() > 0) {
                    message = batchMessage.toString();

                    sender.publish(message);

                    batchMessage.setLength(0);
                    messageCount = 0;

                    logger.debug("start(): Batch Message sent - {}", message);
                }
            }
        } while (message != null);

        if (batchMessage.length() > 0) {
            message = batchMessage.toString();

            sender.publish(message);

            logger.debug("start(): Batch Message sent - {}", message);
        }
        logger.info("start(): Successful processed file - {}", dataFile);
    }

    private void validateFile(DataReader dataReader,
                              TranslationReader translationReader, MessageExtracter extracter, String dataFile, int skipLines) throws UmbFilePublishMessageException {
        dataReader.setFileName(dataFile);
        dataReader.init();
        extracter.setFileReader(dataReader);
        String message = null;
        int currentLine = skipLines;

        dataReader.skipLines(skipLines);

        do {
            try {
                currentLine++;
                message = extracter.getMessage(translationReader.getTranslationMap(), dataReader.readMessage());
            } catch (UmbFilePublishMessageException e) {
                logger.error("start(): Failure to process message line {} of file {}", currentLine, dataFile);
                throw e;
            }

            if (message != null) {
                logger.debug("start(): Message validated - {}", message);
            }
        } while (message != null);
        logger.info("start(): Successful validated file - {}", dataFile);

    }

    /**
     * Creates a new object of the class configured for the given reference name.
     * @param objProps props file
     * @param classReferenceName class name
     * @return an instance of class referred.
     * @throws UmbFilePublishReflectionException in case there is an error
     */
    @SuppressWarnings({"unchecked"})
    private <T> T createObject(Properties objProps, String classReferenceName) throws UmbFilePublishReflectionException {
        Class<?> cls = null;
        T classObject = null;
        BeanInfo beanInfo = null;
        Method meth = null;

        //Instantiate the configured class and set its bean properties from the config.
        try {
            cls = Class.forName(objProps.getProperty(classReferenceName + "." + CLASS_NAME));

            classObject = (T)cls.newInstance();

            beanInfo = Introspector.getBeanInfo(cls);

            PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();

            for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
                if (objProps.containsKey(classReferenceName + "." + propertyDescriptor.getDisplayName()) &&
                        objProps.getProperty(classReferenceName + "." + propertyDescriptor.getDisplayName()) != null) {
                    meth = propertyDescriptor.getWriteMethod();
                    meth.invoke(classObject,
                            objProps.getProperty(classReferenceName + "." + propertyDescriptor.getDisplayName()));
                }
            }
        } catch(SecurityException e) {
            throw new UmbFilePublishReflectionException(classReferenceName + " - unable to access fields or methods.", e);
        } catch(IllegalArgumentException e) {
            if (meth != null) {
                throw new UmbFilePublishReflectionException(classReferenceName
                        + " - incorrect argument format for set method: " + meth.getName()
                        + ", it should always be string type", e);
            } else {
                throw new UmbFilePublishReflectionException(classReferenceName
                        + " - incorrect argument format for set method for field,"
                        + " it should always be string type", e);
            }
        } catch (ClassNotFoundException e) {
            throw new UmbFilePublishReflectionException(classReferenceName
                    + " - unable to get class, check class name is in properties file"
                    + " and a valid class in Classpath.", e);
        } catch (InstantiationException e) {
            throw new UmbFilePublishReflectionException(classReferenceName
                    + " - unable to instantiate class with default constructor.", e);
        } catch (IllegalAccessException e) {
            if (meth != null) {
                throw new UmbFilePublishReflectionException(classReferenceName
                        + " - unable to access to method:" + meth.getName()
                        + ". Check for public access modifier for default constructor and setter method.", e);
            } else {
                throw new UmbFilePublishReflectionException(classReferenceName
                        + " - unable to access to constructor or method. Check for public access modifier"
                        + " for default constructor and setter method.", e);
            }
        } catch (InvocationTargetException e) {
            if (meth != null) {
                throw new UmbFilePublishReflectionException(
                        classReferenceName + " - underlying method:" + meth.getName()
                                + " throws an exception.", e);
            } else {
                throw new UmbFilePublishReflectionException(
                        classReferenceName + " - underlying method throws an exception.", e);
            }
        } catch (IntrospectionException e) {
            throw new UmbFilePublishReflectionException(classReferenceName + " - unable to access BeanInfo via Introspector.", e);
        }

        logger.debug("createObject(): Successful creation of object - {}", classReferenceName);

        return classObject;
    }

    /** Usage information */
    public static void usage() {
        System.out.println("Usage: java -cp <CLASSPATH_VAR> -D" + BEANS_CONFIG_FILE
                + "=<PATH of prop file> [-D" + SKIP_RECORDS + "=<number of records skipped from top>]"
                + " com.renvetro.rio.umb.tool.publisher.file.Application <Arguments:"
                + "Absolute path names of data files> ");
    }
}
