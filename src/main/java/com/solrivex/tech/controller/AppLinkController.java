/*
 * Serves the app-link endpoints under /applink as JSON responses, each passing its request values
 * straight to AppLinkDao: an account lookup for the logged-in user, the save, update and remove
 * edits of the stored link list keyed by appKey, and a usage-log insert. Only update checks its
 * parameters before it calls the DAO.
 */
package com.solrivex.tech.controller;

import com.solrivex.tech.dao.AppLinkDao;
import com.solrivex.util.UserInfo;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/applink")
public class AppLinkController {
	@Autowired
	private AppLinkDao dao;

	private String fileConfigName = "1111";

	@RequestMapping("/getAccount")
	@ResponseBody
	public List getAccount() {
		// The login name comes from a new UserInfo, and the DAO builds its lookup URL from it;
		// when the lookup fails or finds no service value, the DAO returns null and that null goes
		// back unchanged.
		UserInfo userInfo = new UserInfo();
		String username = userInfo.getLoginName();
		List list = null;
		try {
			list = dao.getAccount(username);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return list;
	}

	@RequestMapping("/save")
	@ResponseBody
	public Map<String, Object> save(String appName, String appURL, String appKey) {
		return dao.save(appName, appURL, appKey);
	}

	@RequestMapping("/update")
	@ResponseBody
	public Map<String, Object> update(String appName,String appURL,String appKey) {
		Map<String, Object> map = null;

		if(appName!=null&&appURL!=null&appKey!=null){
			map=dao.update(appName, appURL, appKey);		 		
		}else{
			// If any parameter is null, the DAO is skipped and the caller gets a failed state with
			// a message in content.
			map=new HashMap<String,Object>();
		    map.put("content","参数不能为空!");
		    map.put("state","failed");	
		}
		return map;
	}

	@RequestMapping("/remove")
	@ResponseBody
	
	public Map<String, Object> remove(String appKey) {
		return dao.remove(appKey);
	}

	@RequestMapping("/logsTag")
	@ResponseBody
	public Map<String, Object> OperationLog(String requestName,String appName,String appURL,String appKey,String[] appLink,String save,String remove,String update) {
		// Prints appLink as an array reference rather than its elements.
		System.out.println(requestName + "," + appName + "," + appURL + "," + appKey+","+appLink+","+save+","+remove+","+update);
		return dao.OperationLog(requestName, appName, appURL, appKey,appLink,save,remove,update);
	}
}
