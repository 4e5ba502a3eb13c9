/*
 * Drives the /applink endpoints through MockMvc on the full Spring context and checks their
 * effects outside the reply: the AppLink.json file, the accounts web service and the CM_JDBC
 * database. The file test is one ordered sequence, since each step asserts on the file that the
 * previous step left. Unclosed file handles and database connections are caught through
 * /proc/self/fd and H2's session table.
 */
package com.solrivex.tech.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.solrivex.tech.dao.AppLinkDao;
import com.sun.net.httpserver.HttpServer;

import identity.AccountWebService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class AppLinkControllerTest {
	@Autowired
	private MockMvc mvc;

	@Autowired
	private AppLinkDao dao;

	/**
	 * The path is relative to the working directory, where the controller is expected to keep its
	 * rows, and the file is deleted after each test.
	 */
	private File jsonFile = new File("AppLink.json");

	/**
	 * Rows are compared as exact text, so the key order and spacing of the saved JSON matter.
	 */
	private String oa = "{\"appName\":\"OA\",\"appURL\":\"http://oa.local\",\"appKey\":\"oa\"}";

	private String crm = "{\"appName\":\"CRM\",\"appURL\":\"http://crm.local\",\"appKey\":\"crm\"}";

	@AfterEach
	void removeJsonFile() {
		jsonFile.delete();
	}

	/**
	 * Each /proc/self/fd entry links to a file this process holds open, so a canonical match means
	 * a stream on AppLink.json was left unclosed; this needs a Linux-style /proc.
	 */
	private boolean jsonFileOpen() throws IOException {
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalFile().equals(jsonFile.getCanonicalFile())) {
				return true;
			}
		}
		return false;
	}

	@Test
	void savesUpdatesAndRemovesAppLinks() throws Exception {
		// Without the file, update and remove must both answer fail with the missing-file message.
		jsonFile.delete();
		mvc.perform(get("/applink/update").param("appName", "OA").param("appURL", "http://oa.local").param("appKey", "oa"))
				.andExpect(jsonPath("$.state").value("fail")).andExpect(jsonPath("$.content").value("没有json文件"));
		mvc.perform(get("/applink/remove").param("appKey", "oa"))
				.andExpect(jsonPath("$.state").value("fail")).andExpect(jsonPath("$.content").value("没有json文件"));

		mvc.perform(get("/applink/save").param("appName", "OA").param("appURL", "http://oa.local").param("appKey", "oa"))
				.andExpect(jsonPath("$.state").value("success"));
		mvc.perform(get("/applink/save").param("appName", "CRM").param("appURL", "http://crm.local").param("appKey", "crm"))
				.andExpect(jsonPath("$.state").value("success"));
		// Save appends, so rows follow call order: OA, then CRM.
		assertEquals("{\"rows\":[" + oa + "," + crm + "]}", Files.readString(jsonFile.toPath()));
		assertFalse(jsonFileOpen());

		String oa2 = "{\"appName\":\"OA2\",\"appURL\":\"http://oa2.local\",\"appKey\":\"oa\"}";
		mvc.perform(get("/applink/update").param("appName", "OA2").param("appURL", "http://oa2.local").param("appKey", "oa"))
				.andExpect(jsonPath("$.state").value("success"));
		// Update drops the oa row and appends its replacement, so OA2 now comes after CRM.
		assertEquals("{\"rows\":[" + crm + "," + oa2 + "]}", Files.readString(jsonFile.toPath()));
		assertFalse(jsonFileOpen());

		// With appURL absent, the update answers failed and must leave the file untouched.
		mvc.perform(get("/applink/update").param("appName", "OA3").param("appKey", "oa"))
				.andExpect(jsonPath("$.state").value("failed")).andExpect(jsonPath("$.content").value("参数不能为空!"));
		assertEquals("{\"rows\":[" + crm + "," + oa2 + "]}", Files.readString(jsonFile.toPath()));

		mvc.perform(get("/applink/remove").param("appKey", "oa")).andExpect(jsonPath("$.state").value("success"));
		assertEquals("{\"rows\":[" + crm + "]}", Files.readString(jsonFile.toPath()));
		assertFalse(jsonFileOpen());
	}

	@Test
	void listsTheCurrentUsersAccounts() throws Exception {
		// Stopping the server in finally frees the webServiceURL port even when an assertion
		// fails.
		HttpServer server = AccountWebService.start();
		try {
			mvc.perform(get("/applink/getAccount")).andExpect(content().string("[\"OA\",\"CRM\",\"Mail\"]"));
			// A name the service does not list gives service null, which the DAO returns as null.
			assertNull(dao.getAccount("nobody"));
		} finally {
			server.stop(0);
		}
		// Once the server is down, the endpoint answers with an empty body.
		mvc.perform(get("/applink/getAccount")).andExpect(content().string(""));
	}

	@Test
	void logsAnOperationOfTheCurrentUser() throws Exception {
		// The random suffix makes the name unique, so only this run's row matches.
		String requestName = "OA " + UUID.randomUUID();
		mvc.perform(get("/applink/logsTag").param("requestName", requestName)).andExpect(jsonPath("$.state").value("success"));

		DataSource dataSource = (DataSource) new InitialContext().lookup("CM_JDBC");
		try (Connection con = dataSource.getConnection();
				PreparedStatement state = con.prepareStatement("select USERNAME, CHECKDATE, USERDEPARTMENT from TAB_ANALYSIS where CHARNAME = ?")) {
			state.setString(1, requestName);
			ResultSet rs = state.executeQuery();
			assertTrue(rs.next());
			// The row must hold the expected user name, department IT and a CHECKDATE in
			// yyyy-MM-dd HH:mm:ss form.
			assertEquals("wangwei", rs.getString("USERNAME"));
			assertTrue(rs.getString("CHECKDATE").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
			assertEquals("IT", rs.getString("USERDEPARTMENT"));
			assertFalse(rs.next());

			// A 300-character name must fail, and afterwards H2 must list only this test's own
			// session, so the failing path has closed its connection.
			mvc.perform(get("/applink/logsTag").param("requestName", "OA ".repeat(100))).andExpect(jsonPath("$.state").value("failed"));
			ResultSet sessions = con.createStatement().executeQuery("select count(*) from INFORMATION_SCHEMA.SESSIONS");
			assertTrue(sessions.next());
			assertEquals(1, sessions.getInt(1));
		}
	}
}
