package app.settings.parse;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zebra.sdk.device.ZebraIllegalArgumentException;

import printer.filetransfer.ObjectMapperHolder;
import printer.filetransfer.StringUtils;

import java.util.List;
import java.util.Map;

public class JsonHelper {


	public static byte[] buildQuery(List<String> keys) {
		StringBuilder query = new StringBuilder("{}{"); 
		for (String s : keys) {
			query.append("\"").append(s).append("\":null,");
		}
		query.deleteCharAt(query.length()-1).append("}");

		return query.toString().getBytes();
	}


	public static byte[] toJsonBytes(Map<String, String> config) {
		StringBuilder builder = new StringBuilder("{}");
		try {
			builder.append(ObjectMapperHolder.getInstance().writeValueAsString(config));
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}	

		return builder.toString().getBytes();
	}


	
	public static boolean isJson(String json) {
		try {
			final ObjectMapper objectMapper = new ObjectMapper();
	         final JsonParser parser = objectMapper.getFactory().createParser(json);
	         objectMapper.readTree(parser);
            return true;
        } catch (Exception ignored) {
        }
        
		return false;
	}

	
	public static boolean isJsonBytes(byte[] response) {
		
		try {
			final ObjectMapper objectMapper = new ObjectMapper();
			final JsonParser parser = objectMapper.getFactory().createParser(response);
			objectMapper.readTree(response);
			return (parser.nextToken() != null);            
		} catch (Exception ignored) {
		}

		return false;
	}
	

	public static Map<String, String> parseResponse(byte[] buffer) throws ZebraIllegalArgumentException {
		try {
			return StringUtils.parseStringMapBytes(buffer);
		} catch (Exception e) {
			throw new ZebraIllegalArgumentException("Error processing response from device: [" + new String(buffer) + "]");
		}
	}
	

}
