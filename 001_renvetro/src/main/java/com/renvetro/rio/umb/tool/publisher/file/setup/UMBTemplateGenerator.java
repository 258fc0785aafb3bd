/*
 * Command-line tool that reads a properties file named by the configFile system property and
 * builds an XSD with one root element whose sequence holds one child element per mapping key.
 * start loads and checks the file, renderXSD and renderXSDBody turn each mapping key and type
 * value into an element through the templates, and validatedXSDType rejects unknown types. format
 * re-indents the result. On systems other than Windows the schema is mailed through emailXSD, and
 * writeStringToFile then saves it in outputFolderPath. main exits with status 1 when a property is
 * missing or an UmbException escapes.
 */
package com.renvetro.rio.umb.tool.publisher.file.setup;

import com.renvetro.rio.umb.exception.ConfigurationException;
import com.renvetro.rio.umb.exception.UmbException;
import com.renvetro.rio.umb.util.MailSenderInfo;
import com.renvetro.rio.umb.util.OrderedProperties;
import com.renvetro.rio.umb.util.SimpleMailSender;
import com.renvetro.rio.umb.util.SystemUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * A simple user installation utility for generating a UMB XSD schema upon provided properties config file.
 *
 */
public class UMBTemplateGenerator
{
    //String constants for XSD generation process
    public static final String XSD_STRING_TYPE = "string";
    public static final String XSD_INT_TYPE = "int"; 
    public static final String XSD_DECIMAL_TYPE = "decimal";
    public static final String XSD_DATE_TYPE = "date";
    public static final String XSD_DATETIME_TYPE = "dateTime";
    public static final String XSD_BOOLEAN_TYPE = "boolean";
    /**
     * "nillable" is not an element type: it is the key suffix for a per-field nillable flag, so it
     * is left out of XSD_SUPPORTED_TYPES.
     */
    public static final String XSD_NILLABLE_TYPE = "nillable";
    
    /**
     * The value of this key names both the top-level element and the output file.
     */
    private static final String XML_TEMPLATE_ROOT = "mapping.root";
    
    static final Logger logger = LoggerFactory.getLogger( UMBTemplateGenerator.class );
    
    //Template for the xsd generation
    public static final String XSD_TEMPLATE =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" version=\"1.0\">"
                    + "<xsd:element name=\"%s\">"
                    + "<xsd:complexType>"
                    + "<xsd:sequence>%s</xsd:sequence>"
                    + "</xsd:complexType>"
                    + "</xsd:element>"
                    + "</xsd:schema>";
    /**
     * Placeholders in order: element name, nillable flag, built-in type name.
     */
    public static final String COMMON_ELEMENT_TEMPLATE = "<xsd:element name=\"%s\" nillable=\"%s\" type=\"xsd:%s\"/>";
    /**
     * Placeholders in order: element name, nillable flag, base type, maxLength value.
     */
    public static final String STRING_ELEMENT_TEMPLATE = "<xsd:element name=\"%s\" nillable=\"%s\">" + "<xsd:simpleType>"
                    + "<xsd:restriction base=\"xsd:%s\">" + "<xsd:maxLength value=\"%s\"/>" + "</xsd:restriction>"
                    + "</xsd:simpleType>" + "</xsd:element>";
    /**
     * Placeholders in order: element name, nillable flag, totalDigits, fractionDigits.
     */
    public static final String FIXED_DECIMAL_ELEMENT_TEMPLATE = "<xsd:element name=\"%s\" nillable=\"%s\">" + "<xsd:simpleType>"
                    + "<xsd:restriction base=\"xsd:decimal\">" + "<xsd:totalDigits value=\"%s\" />"
                    + "<xsd:fractionDigits value=\"%s\"/>" + "</xsd:restriction>" + "</xsd:simpleType>" + "</xsd:element>";
    
    public static final String VARIABLE_TEMPALTE = "{template_variable_%d}";
    public static final String XML_START_NODE_TEMPLATE = "<%s>";
    public static final String XML_CLOSE_NODE_TEMPLATE = "</%s>";

    /**
     * Filled with the trimmed root value, so a root of Order gives umb_Order.xsd.
     */
    public static final String XSD_NAME_TEMPLATE = "umb_%s.xsd";
    public static final String XML_NAME_TEMPLATE = "umb_%s_template.xml";

    /**
     * Type values accepted exactly as written; string(n) and decimal(t,f) are checked separately
     * by validatedXSDType.
     */
    public static final List<String> XSD_SUPPORTED_TYPES = Arrays.asList( XSD_INT_TYPE, XSD_STRING_TYPE, XSD_DECIMAL_TYPE, XSD_DATE_TYPE, XSD_DATETIME_TYPE, XSD_BOOLEAN_TYPE );
    /**
     * Used only to list the accepted forms, including the parameterised ones, in the
     * unsupported-type error.
     */
    public static final List<String> XSD_SUPPORTED_TYPES_SAMPES = Arrays.asList( XSD_INT_TYPE, XSD_STRING_TYPE, "string(length)", XSD_DECIMAL_TYPE,"decimal(totalDigits,fractionDigits)",XSD_DATE_TYPE, XSD_DATETIME_TYPE, XSD_BOOLEAN_TYPE );

    
    /**
     * Default recipient. start replaces it when the config has reportXsd.emailToAddress, and
     * emailXSD reads the same static field.
     */
    private static String emailToAddress = "support-team@mail.example";
   
    /**
     * Generate the XSD schema file for UMB publisher.
     * 
     * config file and output folder path must be supplied via system properties for this utility,
     * <pre>
     * -DconfigFile='path of config file'
     * -DoutputFolderPath='target output folder path'
     * </pre>
     */
    public static void main( String[] args )
    {
        String configFile = System.getProperty( "configFile" );

        // Exiting here means start never runs without a config path.
        if(configFile == null) {
            logger.error( "Missing config properties." );
            usage( );
            System.exit( 1);
        }

        try
        {
            new UMBTemplateGenerator( ).start(configFile);
        }
        catch( UmbException e )
        {
            logger.error( "", e );
            System.exit( 1);
        }
    }

    //Start function
    private void start(String configFile)
    {
        // Elements are written to the XSD in the order that renderXSDBody iterates this object's
        // keys.
        Properties xmlProps = new OrderedProperties( );
        try( FileInputStream in = new FileInputStream( configFile ) )
        {
            xmlProps.load( in );
        }
        catch( IOException e )
        {
            throw new ConfigurationException(String.format( "Unable to extract configurations from config file %s", configFile ), e );
        }

        // Make sure configuration file has the required keys
        if( !xmlProps.containsKey( XML_TEMPLATE_ROOT ) )
        {
            throw new ConfigurationException( String.format( "Please provide root configuration in %s", configFile ) );
        }

        if( !xmlProps.containsKey( "sender.clientKey" ) )
        {
            throw new ConfigurationException( String.format( "Please provide sender.clientKey configuration in %s", configFile ) );
        }
        
        if (xmlProps.containsKey("reportXsd.emailToAddress"))
        {
            emailToAddress = xmlProps.getProperty("reportXsd.emailToAddress");
        }
        
        String xsd = renderXSD(xmlProps );
        String root = xmlProps.getProperty(XML_TEMPLATE_ROOT).trim( );

        String xsdFileName = String.format( XSD_NAME_TEMPLATE, root);

        String systemOS = SystemUtils.OS_NAME.toLowerCase();

        if(!systemOS.startsWith("windows")) {
            // Mailing happens before writing, so an exception from emailXSD ends start before any
            // file is written. On Windows only the file is produced.
            emailXSD(xsd, xsdFileName, xmlProps.getProperty("sender.clientKey"));
        }

        writeStringToFile(xsd,xsdFileName);
    }

    private void emailXSD(String xsd, String xsdFileName, String clientKey) {
        InetAddress iAddress = null;
        try {
            iAddress = InetAddress.getLocalHost();
        } catch( UnknownHostException e )
        {
            throw new UmbException( "can not get the host name", e);
        }
        // The sender address is the XSD file name at this host's canonical name.
        String canonicalHostName = iAddress.getCanonicalHostName();
        MailSenderInfo mailInfo = new MailSenderInfo();
        mailInfo.setFromAddress( String.format("%s@%s",xsdFileName,canonicalHostName));
        mailInfo.setToAddress(emailToAddress);
        mailInfo.setSubject(String.format("RIO Publisher tabular to xml conversion, XSD submission from %s.", clientKey));
        mailInfo.setContent(xsd);
        new SimpleMailSender().sendTextMail(mailInfo);
    }

    private String renderXSD(Properties xmlProps)
    {
        String root = xmlProps.getProperty(XML_TEMPLATE_ROOT).trim( );
        String body = renderXSDBody(xmlProps);
        String xsd = String.format(XSD_TEMPLATE,root,body);
        // Passing false drops the XML declaration from the indented output.
        return format( xsd, false);
    }

    private String renderXSDBody( Properties xmlProps)
    {
        StringBuilder builder = new StringBuilder(  );

        Iterator<?> it = xmlProps.keySet( ).iterator();

        while(it.hasNext()) {
            // Keys are cast to String and trimmed before matching.
            String keyAsString = ((String)it.next( )).trim( );
            // Only mapping keys become elements; the root key and the nillable flags are skipped.
            if( keyAsString.startsWith( "mapping." ) && ! keyAsString.endsWith( ".nillable" ) && !XML_TEMPLATE_ROOT.equals( keyAsString ) ) {
                String value = xmlProps.getProperty( keyAsString ).trim( );

                boolean validateType = validatedXSDType( value );

                if( !validateType)
                {
                    throw new UmbException( String.format( "Data type(%s) is not supported, supported data type listed: %s", value, XSD_SUPPORTED_TYPES_SAMPES.toString( ) ) );
                }

                //nillable value
                String nilValue = xmlProps.getProperty( keyAsString.substring( 0, keyAsString.lastIndexOf( "." ) + 1 ) + XSD_NILLABLE_TYPE, "false" );

                //configuration 'mapping.shortName.AssetRef' will be translated as XSD element AssetRef
                String rightPart = keyAsString.substring( keyAsString.indexOf( '.' ) + 1 ).trim( );
                // The nillable flag comes from the key cut after its last dot plus "nillable", and
                // defaults to "false". The name is whatever follows the second dot. So
                // mapping.Amount has no second dot, gives element Amount, and reads its flag from
                // mapping.nillable. Likewise mapping.a.b.c gives element b.c.
                keyAsString = rightPart.substring( rightPart.indexOf( '.' ) + 1 ).trim( );

                // string(20) becomes a restriction with maxLength 20; a plain string has no length.
                if( value.startsWith( XSD_STRING_TYPE ) && value.length( ) > XSD_STRING_TYPE.length( ) )
                {
                    // A type of string(20) yields maxLength 20.
                    builder.append( String.format( STRING_ELEMENT_TEMPLATE, keyAsString, nilValue, XSD_STRING_TYPE, getStringTypeLength( value ) ) );
                }
                else if( value.startsWith( XSD_DECIMAL_TYPE ) && value.length( ) > XSD_DECIMAL_TYPE.length( ) )
                {
                    // decimal(10,2) yields totalDigits 10 and fractionDigits 2. Validation has
                    // already ensured there are exactly two numeric parts.
                    String[] array = getDecimalTotalDigitsAndFractionDigits( value );
                    builder.append( String.format( FIXED_DECIMAL_ELEMENT_TEMPLATE, keyAsString, nilValue, array[0].trim( ), array[1].trim( ) ) );
                }
                else
                {
                    // Plain types pass through unchanged, so int becomes type="xsd:int".
                    builder.append( String.format( COMMON_ELEMENT_TEMPLATE, keyAsString, nilValue, value  ) );
                }

            }
        }

        return builder.toString( );
    }
    
    /**
     * Returns the text from just after the first '(' up to but not including the last character.
     * It assumes the value ends with ')': string(20) gives "20".
     */
    private String getStringTypeLength( String value )
    {
        int lengthStartIndex = value.indexOf( '(' ) + 1;
        int lengthOfValue = value.length( );
        return value.substring( lengthStartIndex, lengthOfValue - 1 );
    }

    /**
     * Takes the text between the first '(' and the final character, split on commas: decimal(10,2)
     * becomes ["10","2"].
     */
    private String[] getDecimalTotalDigitsAndFractionDigits( String value )
    {
        int startIndexOfLeftBracket = value.indexOf( "(" );
        String digitsParts = value.substring( startIndexOfLeftBracket + 1, value.length( ) - 1 );
        return digitsParts.split( "\\," );
    }
    
    /**
     * string(20) passes and string(abc) fails. decimal(10) fails because the split gives one part,
     * and date(3) fails because only the string and decimal forms take parameters.
     */
    private boolean validatedXSDType( String value )
    {
        if( XSD_SUPPORTED_TYPES.contains( value ) )
        {
            return true;
        }

        if( value.startsWith( XSD_STRING_TYPE ) )
        {
            String length = getStringTypeLength( value );
            return length.matches( "[0-9]+" );
        }
        else if( value.startsWith( XSD_DECIMAL_TYPE ) )
        {
            String[] array = getDecimalTotalDigitsAndFractionDigits( value );
            if( array.length == 2 )
            {
                boolean isTotalDigitNumeric = array[0].matches( "[0-9]+" );
                boolean isFractionDigitsNumeric = array[1].matches( "[0-9]+" );
                return isTotalDigitNumeric && isFractionDigitsNumeric;
            }

            return false;
        }

        return false;
    }

    /**
     * An identity transform parses and re-serialises the XML with four-space indentation.
     * Malformed input, such as an element name containing a quote, ends up as an UmbException.
     */
    private static String format( String xml, boolean formatXML )
    {
        try
        {
            Transformer serializer = TransformerFactory.newInstance( ).newTransformer( );
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            if(formatXML) {
                serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
                serializer.setOutputProperty("standalone", "yes");
            } else {
                serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            serializer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "4" );
            // The string is encoded as UTF-8 bytes, and the output is decoded as UTF-8 again at
            // the end.
            Source xmlSource = new SAXSource( new InputSource( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) ) );
            StreamResult res = new StreamResult( new ByteArrayOutputStream( ) );

            serializer.transform( xmlSource, res );
            return new String( ( ( ByteArrayOutputStream ) res.getOutputStream( ) ).toByteArray( ), StandardCharsets.UTF_8 );
        }
        catch( Exception e )
        {
            throw new UmbException( "Unable to format string to xml:" + xml, e );
        }
    }
    
    private static void writeStringToFile( String output, String fileName )
    {
        // This is read only after the schema has been rendered and possibly mailed, so a missing
        // value exits after the mail has gone.
        String outputFolderPath = System.getProperty( "outputFolderPath");

        if(outputFolderPath == null) {
            logger.error( "Missing outputFolderPath config." );
            usage( );
            System.exit( 1);
        }

        File outputFolderPathFile = new File(outputFolderPath);
        if(!outputFolderPathFile.exists()) {
            // The result of mkdirs is not checked. If the folder still does not exist, opening the
            // stream throws FileNotFoundException, which becomes an UmbException.
            outputFolderPathFile.mkdirs();
        }

        String fileFullPath = outputFolderPath + File.separator + fileName;
        PrintStream out = null;
        try
        {
            // An existing file of the same name is overwritten.
            out = new PrintStream( new FileOutputStream( fileFullPath ) );
            out.print( output );
        }
        catch( FileNotFoundException e )
        {
            throw new UmbException( "can not find file: " + fileFullPath, e );
        }
        finally
        {
            if( out != null )
            {
                out.close( );
            }
        }
    }

    /**
     * Also printed from main and writeStringToFile just before they exit with status 1.
     */
    public static void usage( )
    {
        System.out.println( "Usage: java -cp <CLASSPATH_VAR> -DconfigFile=<PATH of prop file> -DoutputFolderPath=<PATH of output path of XML/XSD file> com.renvetro.rio.umb.tool.publisher.file.setup.UMBTemplateGenerator");
    }
}
