/*
 * Backs the app-link endpoints with three stores: a remote web service that lists a user's service
 * accounts, an AppLink.json file under the path from the AppLink bundle that holds a rows array of
 * appName, appURL and appKey objects, and a JNDI DataSource table that records usage. The save,
 * update and remove methods each read the whole file, edit the rows array in memory and write the
 * whole file back. They are synchronized on this instance so their read-modify-write cycles do not
 * interleave. OperationLog reads the current user's department from the portal user service before
 * it inserts one row.
 */
package com.solrivex.tech.dao;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.portal.um.PumaHome;
import com.ibm.portal.um.PumaProfile;
import com.ibm.portal.um.User;
import com.solrivex.util.UserInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;


@Controller
@RequestMapping
public class AppLinkDao {
	
	/**
	 * Returns the user's service entries as trimmed strings, or null when the response has no
	 * non-null service value or any IOException occurs; a bad URL and a JSON parse error are both
	 * IOExceptions and are caught here.
	 */
	public List getAccount(String username) throws MalformedURLException {
		ResourceBundle resource = ResourceBundle.getBundle("AppLink");
		String WebServiceURL = resource.getString("webServiceURL");	
		StringBuffer sb = new StringBuffer();
		String url = WebServiceURL+"?eruid="+username;		
		System.out.println("Data Request URL:"+url);
		List list=new ArrayList();
		try {
			URL requestURL = new URL(url);
			URLConnection connection = requestURL.openConnection();
			// Lines are joined with no separator, which keeps the JSON valid because line breaks
			// between tokens are only whitespace.
			try (BufferedReader in = new BufferedReader( new InputStreamReader(connection.getInputStream(),"UTF-8"))) {
	        String inputLine = null;
	        while ( ( inputLine = in.readLine()) != null){
	            sb.append( inputLine );
	        }
			}

	        ObjectMapper mapper = new ObjectMapper();
			Map<String, Object> map  = mapper.readValue(sb.toString(), HashMap.class);

			Object service= map.get("service") ;
			String accountStr= service==null?null:service.toString();
			System.out.println(accountStr);
			if(accountStr !=null) {
				// The service value is turned back into text and its first and last characters are
				// cut off; a JSON array reads as a list whose text is like "[a1, a2]", which
				// becomes "a1, a2" and then the entries a1 and a2 after split and trim. An empty
				// array gives "", which yields one empty entry.
				accountStr =accountStr.substring(1, accountStr.length()-1);
				System.out.println(accountStr);
				String[] accounts=accountStr.split(",");
				System.out.println(accounts);
				for(int i=0;i<accounts.length;i++) {
					String name=accounts[i].trim();
					list.add(name);
				}
			}else{
				// A missing or JSON-null service gives null here, not an empty list.
				return null;
			}
		}catch(IOException e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}
	
	/**
	 * Shows that a JSON null reads back as a Java null in the map, so the second line printed is
	 * false.
	 */
	public static void main(String [] args) throws JsonParseException, JsonMappingException, IOException {
		String jsonString2="{\"service\":null}";
		 ObjectMapper mapper = new ObjectMapper();
		 Map<String, Object> map  = mapper.readValue(jsonString2, HashMap.class);
		 System.out.println(map);
		 Object accountStr= map.get("service") ;
		 System.out.println(accountStr!=null);
	}
	
	/**
	 * Inserts one usage row for requestName under the current login name and returns state success
	 * only when the insert affects a row, otherwise failed.
	 */
	public Map<String, Object> OperationLog(String requestName,String appName,String appURL,String appKey,String[] appLink,String save,String remove,String update) {
		Map<String, Object> map = new HashMap<String, Object>();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		UserInfo userInfo = new UserInfo();
		String username = userInfo.getLoginName();
		// Attributes asked of the user profile; only department is read below.
		List attributeList = new ArrayList();
		attributeList.add("sn");
		attributeList.add("givenName");
		attributeList.add("uid");
		attributeList.add("department");

		PumaHome pumaHome = null;
		Map userMap = null;
		try {
			// Any failure in the portal user lookup returns failed before the database is touched.
			Context ctx = new InitialContext();
			System.out.println(1);
			pumaHome = (PumaHome) ctx.lookup("portal:service/usermanagement/Puma");
			System.out.println(2);
			PumaProfile profile = pumaHome.getProfile();
			System.out.println(3);

			System.out.println(4);
			User cur_user = profile.getCurrentUser();
			System.out.println(5);
			userMap = profile.getAttributes(cur_user, attributeList);		
			System.out.println(6);

		}catch(Exception e) {
			e.printStackTrace();
			map.put("state", "failed");
			return map;
		}
		String date = df.format(new Date());// new Date()为获取当前系统时间
		String department="";
		System.out.println("currentSysName:"+requestName);
		String sql="";
		Connection con = null;
		try {

			// Department stays an empty string when the profile lacks it.
			if (userMap!=null &&userMap.get("department")!=null){
				department=userMap.get("department").toString();
			}
			Context JNDI_Context=new InitialContext();
			DataSource dataSource = (DataSource) JNDI_Context.lookup("CM_JDBC") ;
			UUID uuid=UUID.randomUUID(); 
			sql="insert into  TAB_ANALYSIS (ID,USERNAME,CHARNAME,CHECKDATE,USERDEPARTMENT,CHARFATHERNAME ) "
					+"values (?,?,?,?,?,?)";
			System.out.println("Insert into SQL:"+sql);
			con = dataSource.getConnection();	
			PreparedStatement state = con.prepareStatement(sql);
			// ID is a random UUID, so each call adds a new row, and the same department value
			// fills both USERDEPARTMENT and CHARFATHERNAME.
			state.setString(1, uuid.toString());
			state.setString(2, username);
			state.setString(3, requestName);
			state.setString(4, date);
			state.setString(5, department);
			state.setString(6, department);
			int i = state.executeUpdate();

			if(  i > 0 ){
				state.close();
				con.close();
				System.out.println("插入数据成功！！！");
				map.put("state", "success");
			}else{		            
				System.out.println("插入数据失败！！！");
				map.put("state", "failed");
			}
			return map;
		} catch (Exception e) {	
			e.printStackTrace();
			map.put("state", "failed");
			return map;
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	
	/**
	 * Replaces the row matching appKey with a new row built from all three values; a missing file
	 * gives fail with a message and no file is created.
	 */
	public synchronized Map<String, Object> update(String appName, String appURL, String appKey) {

		Map<String, Object> map = new HashMap<String, Object>();
		
		ResourceBundle bundle = ResourceBundle.getBundle("AppLink", new Locale(""));

		String path = bundle.getString("path");
		try {
			// The configured path is prefixed as is, so it needs its own trailing separator.
			File jsonFile = new File(path+ "AppLink.json");
			ObjectMapper mapper = new ObjectMapper();
			
			ArrayNode arrayNode = mapper.createArrayNode();
			ObjectNode rootNode=null;				
			if (jsonFile.exists()) {			
				rootNode = (ObjectNode) mapper.readTree(jsonFile);
				arrayNode=(ArrayNode) rootNode.path("rows");

				Iterator<JsonNode> rows = arrayNode.elements();
				// A node's toString gives JSON text, so a string appKey reads with its quotes and
				// is matched against the key wrapped the same way.
				String quotedAppKey="\""+appKey+"\"";
				int i=0;
				while (rows.hasNext()) {
					JsonNode row=rows.next();
					String rowAppKey=row.path("appKey").toString();
					if(rowAppKey.equals(quotedAppKey)) {
						break;
					}
					i++;
				}
				// With no match, i ends equal to the row count, Jackson's remove returns null for
				// that out-of-range index, and the call only appends the new row.
				arrayNode.remove(i);
				
				ObjectNode node1 = mapper.createObjectNode();
				node1.put("appName", appName);
				node1.put("appURL", appURL);
				node1.put("appKey", appKey);
				// The new row goes at the end, so an updated entry moves to the last position.
				arrayNode.add(node1);
				rootNode.set("rows", arrayNode);
				JsonFactory jsonFactory = new JsonFactory();
				try (JsonGenerator jsonGenerator = jsonFactory.createGenerator(jsonFile, JsonEncoding.UTF8)) {
					mapper.writeTree(jsonGenerator, rootNode);
				}
				map.put("state", "success");
			} else {
				map.put("state", "fail");
				map.put("content","没有json文件");			
			}
		} catch (IOException e) {
			System.out.println(e);
			map.put("state", "fail");
			map.put("content",e);
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Deletes the first row whose appKey matches and rewrites the file; with no match nothing is
	 * removed, the same rows are written back and the state is still success.
	 */
	public synchronized Map<String, Object> remove(String appKey) {

		Map<String, Object> map = new HashMap<String, Object>();
		
		ResourceBundle bundle = ResourceBundle.getBundle("AppLink", new Locale(""));

		String path = bundle.getString("path");
		try {
			File jsonFile = new File(path+ "AppLink.json");
			ObjectMapper mapper = new ObjectMapper();
			
			ArrayNode arrayNode = mapper.createArrayNode();
			ObjectNode rootNode=null;				
			if (jsonFile.exists()) {			
				rootNode = (ObjectNode) mapper.readTree(jsonFile);
				arrayNode=(ArrayNode) rootNode.path("rows");

				Iterator<JsonNode> rows = arrayNode.elements();
				String quotedAppKey="\""+appKey+"\"";
				int i=0;
				while (rows.hasNext()) {
					JsonNode row=rows.next();
					String rowAppKey=row.path("appKey").toString();
					if(rowAppKey.equals(quotedAppKey)) {
						break;
					}
					i++;
				}
				arrayNode.remove(i);
				rootNode.set("rows", arrayNode);
				JsonFactory jsonFactory = new JsonFactory();
				try (JsonGenerator jsonGenerator = jsonFactory.createGenerator(jsonFile, JsonEncoding.UTF8)) {
					mapper.writeTree(jsonGenerator, rootNode);
				}
				map.put("state", "success");
			} else {
				map.put("state", "fail");
				map.put("content","没有json文件");			
			}
		} catch (IOException e) {
			System.out.println(e);
			map.put("content",e);
			map.put("state", "fail");
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Appends a row without looking for an existing appKey, so saving the same key twice adds two
	 * rows; when the file is missing it starts a new root with an empty rows array and the write
	 * creates the file.
	 */
	public synchronized Map<String, Object> save(String appName, String appURL, String appKey) {

		Map<String, Object> map = new HashMap<String, Object>();
		ResourceBundle bundle = ResourceBundle.getBundle("AppLink", new Locale(""));

		String path = bundle.getString("path");
		try {
			File jsonFile = new File(path+ "AppLink.json");
			ObjectMapper mapper = new ObjectMapper();
			
			ArrayNode arrayNode = mapper.createArrayNode();
			ObjectNode rootNode=null;				
			if (jsonFile.exists()) {			
				rootNode = (ObjectNode) mapper.readTree(jsonFile);
				arrayNode=(ArrayNode) rootNode.path("rows");
			} else {
				rootNode=mapper.createObjectNode();
			}
			ObjectNode node = mapper.createObjectNode();
			node.put("appName", appName);
			node.put("appURL", appURL);
			node.put("appKey", appKey);
			arrayNode.add(node);
			rootNode.set("rows", arrayNode);
			JsonFactory jsonFactory = new JsonFactory();
			try (JsonGenerator jsonGenerator = jsonFactory.createGenerator(jsonFile, JsonEncoding.UTF8)) {
				mapper.writeTree(jsonGenerator, rootNode);
			}
			map.put("state", "success");

		} catch (IOException e) {
			System.out.println(e);
			map.put("state", "fail");
			e.printStackTrace();
		}
		return map;
	}
}
