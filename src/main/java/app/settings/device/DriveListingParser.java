/*
 * Lists printer files and drives over a connection and turns the printer's replies into FileList
 * entries. parseFileList picks among an XML personality document, JSON, and the inherited text
 * formats. The query methods send either a setvar/getvar pair or one JSON request, and reshape
 * line-print replies into the JSON form before calling parseJsonListing. Drive metadata from
 * getFileList, getDriveInfo or getDriveInfoFromVar supplies the DriveInfo list that listDrivesFor
 * and filterDrives use to keep only drives of the requested types. Each DirectoryEntry keeps only
 * its volume as its name, so filtering works on drive letters.
 */
package app.settings.device;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.DriveType;
import com.zebra.sdk.printer.PrinterLanguage;

import app.printer.connection.Connection;
import app.printer.connection.SocketConnection;
import printer.connection.PayloadSource;
import printer.connection.StringPayloadSource;
import printer.core.DriveInfo;
import printer.core.NamedComponent;
import printer.filetransfer.DriveListParser;
import printer.filetransfer.ObjectMapperHolder;
import app.settings.parse.JsonHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DriveListingParser extends AbstractFileTransfer
{
  public DriveListingParser( Connection connection )
  {
    super( connection );
  }

  /**
   * Parses a string representing a list of files into a FileList.
   * @param _fileList A string representing a directory listing.
   * @return A FileList representing the entries in the fileList.
   */
  @Override
  public FileList parseFileList(String _fileList) throws ZebraIllegalArgumentException 
  {
    // The XML branch needs this exact declaration, with single quotes and CRLF, followed by the
    // root tag. Any other start goes to the JSON check and then to the inherited "DIR"/"Directory"
    // parsers, which throw when neither word appears.
    if( _fileList.trim().startsWith( "<?xml version='1.0'?>\r\n<ZEBRA-ELTRON-PERSONALITY>" ) )
    {
      return parseXmlListing( _fileList );
    }
    else if( JsonHelper.isJsonBytes( _fileList.getBytes() ) )
    {
      return parseJsonListing( _fileList );
    }
    else
    {
      return super.parseFileList( _fileList );
    }
  }      
    
  public final FileList parseXmlListing( String _fileList ) throws ZebraIllegalArgumentException 
  {
    final String objectToken = "OBJECT";
    FileList parsedList = new FileList();
    ByteArrayInputStream bis = new ByteArrayInputStream( _fileList.trim().getBytes() );
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();
      // Every external entity resolves to empty input, so a DOCTYPE in the reply never makes the
      // parser load an outside resource.
      builder.setEntityResolver( new EntityResolver()
      {
        @Override
        public InputSource resolveEntity( String publicId, String systemId )
        {
          return new InputSource( new StringReader( "" ) );
        }
      } );
      Document doc = builder.parse( bis );

      // Each OBJECT element becomes one entry. The text of its first child is the file name, and
      // its MEMORY-LOCATION, TYPE and SIZE attributes give the volume, extension and size.
      NodeList nodeList = doc.getElementsByTagName( objectToken );
      for(int i=0; i < nodeList.getLength(); i++)
      {
          Node node = nodeList.item(i);
          if(node.getNodeType() == Node.ELEMENT_NODE)
          {
              NamedNodeMap attrs = node.getAttributes();
              String name = node.getFirstChild().getNodeValue();

              // A non-numeric SIZE such as "abc" leaves the size at 0 instead of failing the whole
              // listing.
              int size = 0; // Default to 0 when the size cannot be parsed.
              try
              {
                String sizeString = attrs.getNamedItem("SIZE").getNodeValue();
                size = Integer.parseInt( sizeString );
              }
              catch( NumberFormatException e )
              {}

              parsedList.add(new DirectoryEntry(attrs.getNamedItem("MEMORY-LOCATION").getNodeValue(), name, attrs.getNamedItem("TYPE").getNodeValue(), size));
          }
      }
    }
    catch(SAXException se) 
    {
      // SAX, I/O and parser-setup failures are all reported the same way, as
      // ZebraIllegalArgumentException carrying the underlying message.
      throw new ZebraIllegalArgumentException(se.getMessage());
    }
    catch( IOException ioe ) 
    {
      throw new ZebraIllegalArgumentException(ioe.getMessage());
    }
    catch( ParserConfigurationException pe) 
    {
      throw new ZebraIllegalArgumentException(pe.getMessage());
    }
    return parsedList;
  }
  
  /**
   * JSON value for one file: key "a" holds the size and key "b" the timestamp, for example
   * {"a":1493,"b":0}.
   */
  public static class SizeInfo
  {
    @JsonProperty("a")
    public long size;
    @JsonProperty("b")
    public long timestamp;
  }
  
  public final FileList parseJsonListing( String _jsonListing )
  {
    FileList parsedList = new FileList();
    ObjectMapper mapper = ObjectMapperHolder.getMapper();
    // The three nested map types describe {"file.drive_listing": {drive: {fileName: SizeInfo}}}.
    // Using LinkedHashMap keeps drives and files in the order the printer sent them.
    MapType mType1 = mapper.getTypeFactory().constructMapType(LinkedHashMap.class, String.class, SizeInfo.class);
    MapType mType2 = mapper.getTypeFactory().constructMapType(LinkedHashMap.class,
      mapper.getTypeFactory().constructType(String.class), mType1 );
    MapType mType3 = mapper.getTypeFactory().constructMapType(LinkedHashMap.class, 
      mapper.getTypeFactory().constructType(String.class), mType2 );

    try 
    {
      Map<String,LinkedHashMap<String,LinkedHashMap<String,SizeInfo>>> outerMap = 
          (Map<String,LinkedHashMap<String,LinkedHashMap<String,SizeInfo>>>)mapper.readValue(_jsonListing, mType3);

      // The reply must have a top-level "file.drive_listing" object. Any other top-level keys are
      // ignored.
      Map<String,LinkedHashMap<String,SizeInfo>> driveListing = outerMap.get( "file.drive_listing" );
        
      for( Map.Entry<String,LinkedHashMap<String,SizeInfo>> driveEntry : driveListing.entrySet() )
      {
        String drive = driveEntry.getKey();
        Map<String,SizeInfo> fileListing = driveEntry.getValue();  
        for( Map.Entry<String,SizeInfo> fileEntry : fileListing.entrySet() )  
        {
          long filesize = fileEntry.getValue().size;
          long timestamp = fileEntry.getValue().timestamp;
          // For example, drive "E" with key "LOGO.GRF" gives volume "E:", name "LOGO" and
          // extension "GRF". A key without a dot gets an empty extension.
          String name = FilenameUtils.removeExtension( fileEntry.getKey() );
          String ext  = FilenameUtils.getExtension( fileEntry.getKey() );
          parsedList.add( new DirectoryEntry( drive + ":", name, ext, filesize, timestamp ));
        }
      }
    }
    catch( IOException ex )
    {
      // Malformed JSON and read errors are reported as ConnectionException with the parser's
      // message.
      throw new ConnectionException( ex.getLocalizedMessage() );
    }
    return parsedList;
  }

  /**
   * Queries each drive whose type is in the filter with its own request and appends the results in
   * the order of _driveInfo. Drives of other types are never queried.
   */
  public final FileList listDrivesFiltered( List<DriveInfo> _driveInfo, Set<DriveType> _filterDriveTypes, PrinterLanguage _currentLanguage ) throws ConnectionException
  {
    FileList fileList = new FileList();
    for( DriveInfo driveInfo : _driveInfo )
    {
      DriveType matchedType = driveInfo.driveType;
      if( _filterDriveTypes.contains( matchedType ) )
      {
        FileList subList = queryDriveListing( String.valueOf( driveInfo.driveLetter) , _currentLanguage );
    	fileList.addAll( subList.getEntries() );
      }
    }
    return fileList;
  }
  
  /**
   * An empty drive letter asks for the listing of all drives in a single request.
   */
  public final FileList listDrives( PrinterLanguage _currentLanguage ) throws ConnectionException
  {
    return queryDriveListing( "", _currentLanguage );
  }

  public final FileList queryDriveListing( String _driveLetter, PrinterLanguage _currentLanguage ) throws ConnectionException
  {
    String result;
    StringPayloadSource ps = null;
    // Line-print over a non-socket connection uses two SGD commands: a setvar that selects the
    // drive, whose reply is not read, then a getvar. Every other case sends one JSON request that
    // carries the drive letter.
    if( _currentLanguage == PrinterLanguage.LINE_PRINT && !(connection instanceof SocketConnection) )
    {
      // Select the drive to list.
      String host_status_update = "! U1 setvar \"file.drive_listing\" \"" + _driveLetter + "\"\r\n";
      connection.write( host_status_update.getBytes() );

      // Request the drive listing.
      String host_status_request = "! U1 getvar \"file.drive_listing\"\r\n";
      ps = new StringPayloadSource( host_status_request );
      result = new String(ps.readWithDefaultOptions( connection ));
    }
    else
    {
      // Request the drive listing as JSON.
      ps = new StringPayloadSource( "{}{\"file.drive_listing\":\"" + _driveLetter + "\"}" );
      result = new String( ps.readWithDefaultOptions( connection ) );
    }

    if( _currentLanguage == PrinterLanguage.LINE_PRINT && !(connection instanceof SocketConnection) )
    {
      // The getvar reply is quoted. Removing one leading and one trailing quote and wrapping the
      // rest gives the same shape as the JSON reply, so "{...}" becomes
      // {"file.drive_listing":{...}}.
      result = "{\"file.drive_listing\":" + result.replaceAll("^\"|\"$", "") + "}";
    }

    return parseJsonListing( result );
  }

  /**
   * Queries the drives of the printer.
   * @return Drives of the printer.
   * @throws ConnectionException 
   */
  public List<DriveInfo> getFileList() throws ConnectionException
  {
    // Returns drive descriptions parsed from the text reply to DriveListParser.driveQuery. The
    // read is bounded by the connection's timeout and available-byte limit.
    PayloadSource ps = new StringPayloadSource( DriveListParser.driveQuery );
    return  DriveListParser.parseDriveText( new String( 
            ps.readRange( connection, connection.getTimeout(), connection.getAvailableBytes() ) ) );
  }

  public List<DriveInfo> getDriveInfo() throws ConnectionException
  {
    List<DriveInfo> driveInfo = null;
    try
    {
      // Any failure, including a JSON parse error, is rethrown as ConnectionException.
      StringPayloadSource ps = new StringPayloadSource( "{}{\"file.drive_info\":null}" );
      driveInfo = DriveListParser.parseDriveJson( new String(ps.readWithDefaultOptions( connection )) );
    }
    catch( Exception ex )
    {
      throw new ConnectionException( ex.getLocalizedMessage() );
    }
    return driveInfo;
  }

  public List<DriveInfo> getDriveInfoFromVar() throws ConnectionException
  {
    try
    {
      StringPayloadSource ps = new StringPayloadSource( "! U1 getvar \"file.drive_info\"\r\n" );
      // The getvar reply is unquoted and wrapped under "file.drive_info", so parseDriveJson sees
      // the same shape the JSON request returns.
      String info = String.format( "{ \"file.drive_info\" : %s }",
                                      new String(ps.readWithDefaultOptions( connection ))
                                              .replaceAll("^\"|\"$", "") );
      return DriveListParser.parseDriveJson( info );
    }
    catch( Exception ex )
    {
      throw new ConnectionException( ex.getLocalizedMessage() );
    }
  }

  /**
   * Lists every file through the inherited "file.dir" query. When types are given, it removes
   * entries whose drive type is not in the set; a null or empty set returns the full list. The
   * removal edits the FileList's live entry list through the iterator.
   */
  public List<NamedComponent> filterDrives( List<DriveInfo> _driveInfoList, Set<DriveType> _matchedTypes ) throws ConnectionException, ZebraIllegalArgumentException
  {
    FileList fileList = listFiles();
    if( _matchedTypes != null && !_matchedTypes.isEmpty() )
    {
      Map<String, DriveType> typeByDrive = new HashMap<String, DriveType>();
      for( DriveInfo drive : _driveInfoList )
      {
        typeByDrive.put(String.valueOf(drive.driveLetter), drive.driveType);
      }
      Iterator<NamedComponent> itr = fileList.getEntries().iterator();
      while( itr.hasNext() )
      {
        // Filter the drive listing based on the specified drive type(s)                
        String drive = itr.next().getName().replaceAll(":","");
        // Drive Z always counts as READ_ONLY, whatever _driveInfoList says. A letter missing from
        // the map counts as UNKNOWN, so "B:" with no DriveInfo is kept only when UNKNOWN is
        // requested.
        DriveType driveType = drive.equalsIgnoreCase("Z") ? DriveType.READ_ONLY : typeByDrive.get( drive );
        if( driveType == null )
        {
          driveType = DriveType.UNKNOWN;
        }
        if( !_matchedTypes.contains( driveType ) )
        {
          itr.remove();
        }
      }
    }
    return fileList.getEntries();
  }

  /**
   * A non-empty type set queries only the matching drives, one request each. Otherwise a single
   * all-drives query is made.
   */
  public List<NamedComponent> listDrivesFor( List<DriveInfo> _driveInfoList, Set<DriveType> _matchedTypes, PrinterLanguage _currentLanguage  ) throws ConnectionException
  {
    return _matchedTypes != null && !_matchedTypes.isEmpty()
      ? listDrivesFiltered( _driveInfoList, _matchedTypes, _currentLanguage ).getEntries()
      : listDrives( _currentLanguage ).getEntries();
  }

}
