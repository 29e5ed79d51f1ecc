package com.dalvelia.uploader.internal.upl;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.uploader.internal.ConfigCache;
import com.dalvelia.uploader.internal.repo.Account;
import com.dalvelia.uploader.internal.repo.ValidFile;
import com.dalvelia.uploader.internal.repo.ValidFileFactory;
import com.dalvelia.uploader.internal.shared.UidUtil;
import com.dalvelia.uploader.internal.upl.tasks.CacheChecker;
import com.dalvelia.uploader.internal.upl.tasks.DataResponse;
import com.dalvelia.uploader.internal.upl.tasks.DataStructure;
import com.dalvelia.uploader.internal.upl.tasks.Download;
import com.dalvelia.uploader.internal.upl.tasks.HangingUtil;
import com.dalvelia.uploader.internal.upl.tasks.Hangings;
import com.dalvelia.uploader.internal.upl.tasks.Payment;
import com.dalvelia.uploader.internal.upl.tasks.Security;
import com.dalvelia.uploader.internal.upl.tasks.Servlet;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.servlets.ServletUtils;
import com.dalvelia.utils.servlets.UTF8toBinary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST stores uploaded data in a session folder under the repo. GET reports series and studies and
 * also serves payment, download and preview requests.
 */
public class UploadSinglePartServlet extends UploadServlet{

	protected ValidFileFactory valFac = new ValidFileFactory();

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		File repo = ConfigCache.getInstance().getRepoFolder();
		repo.mkdirs();
		
		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		
		boolean anonymize = true;
		int timeout = -1;
		String info = "";
		UploadServlet.SecToken token = null;
		
		String reqAuth = ConfigCache.getInstance().getAuthentication();
		// All upload options are read only with valid authentication. Without configured
		// authentication, anonymization stays on, timeout stays -1 so no prepaid entry is written,
		// and no token is collected.
		if(reqAuth!=null){
			String provAuth = commands.get("auth");
			if(!reqAuth.equals(provAuth)){
				try{
					// Waiting a second before the 401 slows repeated guessing of the auth value.
					Thread.sleep(1000);
				}
				catch(Throwable t){}
				resp.setStatus(401);
				return;
			}
			
			String anonym = commands.get("anonym");
			if("false".equals(anonym)){
				anonymize = false;
			}

			String tio = commands.get("timeout");
			if(tio==null){
				timeout=50;
			}
			else{
				// A non-numeric timeout throws NumberFormatException out of doPost.
				timeout = Integer.parseInt(tio);
			}

			String inf = commands.get("info");
			if(inf!=null){
				info = inf;
			}

			String tok = commands.get("token");
			if(tok!=null){
				token = new UploadServlet.SecToken(tok);
			}
			else{
				// A null val asks handleData to take the token from the first file's birth date.
				token = new UploadServlet.SecToken(null);
			}
		}
		
		//get the provided uid or create a new one
		String uid = commands.get("id");
		if(uid==null || uid.isEmpty()){
			// A generated uid is returned in the response so later chunks and uploads can target
			// the same session.
			uid = UidUtil.createUid(repo);
		}
		
		InputStream reqIn = req.getInputStream();
		
		// check if file name is provided
		String fileName = commands.get("fn");

		// check for chunk wise upload
		File toDelete = null;
		String chunk = commands.get("chunk");
		// chunks provided (may be simultaniously)
		if(chunk!=null){
			// chunk index
			String tmpUid = commands.get("tp");

			//write chunkd to temp folder
			File sessionFolder = new File(repo.getAbsolutePath()+File.separator+HashUtil.repo.fileCode(uid));
			File dataFolder = new File(sessionFolder.getAbsolutePath()+File.separator+TempFolder);
			dataFolder.mkdirs();
			
			
			File tmpFile = resolveInside(dataFolder, fileName+tmpUid);
			FileUtils.copy(reqIn, tmpFile, true);
			
			// wait till all chunks arrived
			if(!chunk.equals("-1")){
				JSONObject response = new JSONObject();
				response.put("id", uid);
				OutputStream out = resp.getOutputStream();
				out.write(response.toString().getBytes());
				resp.setStatus(200);
				return;
			}
			
			//read chunks together
			reqIn = new FileInputStream(tmpFile);
			
			// delete temp file afterwards
			toDelete = tmpFile;
		}
		
		File sessionFolder = new File(repo.getAbsolutePath()+File.separator+HashUtil.repo.fileCode(uid));
		File dataFolder = new File(sessionFolder.getAbsolutePath()+File.separator+DataFolder);
		
		// check for new data folder
		if(!dataFolder.exists()){
			dataFolder.mkdirs();
			ValidFile valFile = valFac.create(sessionFolder);
			valFile.setDataAvailable();
			
			// check for prepaid
			if(timeout!=-1){
				valFile.setPrePayed(info, timeout);
			}
		}
		else{
			// existing folder
			// reset token to prevent further updates
			token = null;
		}
		
		
		InputStream in = new UTF8toBinary(reqIn);
		JSONObject series = handleData(in, dataFolder, fileName, uid, anonymize, token);
		if(token!=null && token.val!=null){
			// An empty value, e.g. an empty birth date, leaves the session without a security
			// token.
			if(token.val.length()>0){
				ValidFile valFile = valFac.create(sessionFolder);
				valFile.setSecurityToken(token.val);
			}
			token = null;
		}
		
		// delete temp files if required
		if(toDelete!=null){
			// The temp file is closed before deleting because an open file cannot be deleted on
			// some platforms.
			reqIn.close();
			toDelete.delete();
		}		
		
		JSONObject response = new JSONObject();
		response.put("id", uid);
		JSONArray sers = new JSONArray();
		response.put("sers", sers);
		addSeries(sers, series);
		resp.setHeader("Access-Control-Allow-Origin", "*");
		OutputStream out = resp.getOutputStream();
		out.write(response.toString().getBytes());
		resp.setStatus(200);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			doSafeGet(req, resp);
		} catch(Throwable th) {
			th.printStackTrace();
			resp.setStatus(500);
		}
	}
	
	protected void doSafeGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
	    resp.setHeader("Pragma", "no-cache");
	    resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");		

		String prefix = ConfigCache.getInstance().getPrefix();
		
		File repo = ConfigCache.getInstance().getRepoFolder();
		repo.mkdirs();
		
		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		
		String uid = commands.get("id");
		if(uid==null){
			// print only one 404 per second
			try{
				Thread.sleep(1000);
			}
			catch(Throwable t){}
			resp.setStatus(404);
			return;
		}
		// GET looks up sessions by upper-cased id.
		uid = uid.toUpperCase();

		//ceck if already exist
		File sessionFolder = new File(repo.getAbsolutePath()+File.separator+HashUtil.repo.fileCode(uid));
		if(!sessionFolder.exists()){
			// print only one 404 per second
			try{
				Thread.sleep(1000);
			}
			catch(Throwable t){}
			resp.setStatus(404);
			return;
		}
		
		//check for security
		String secToken = commands.get("token");
		// True when there is no account or no security token, so only secured sessions are checked
		// here.
		if(!isSecured(sessionFolder, secToken)){
			boolean check = "true".equals(commands.get("securitycheck"));
			if(check){
				Security sec = new Security();
				sec.failedResponse(resp);
			}
			else{
				// print only one 401 per second
				try{
					Thread.sleep(1000);
				}
				catch(Throwable t){}
				resp.setStatus(401);
			}
			return;
		}
		
		//if applicable, check payment btw., handle the request immediately
		if(commands.containsKey("paycheck")){
			Payment pay = new Payment(valFac);
			pay.handlePayCheck(resp, sessionFolder, commands);
			return;
		}
		if(commands.containsKey("paycode")){
			Payment pay = new Payment(valFac);
			pay.handlePayActivate(resp, sessionFolder, commands);
			return;
		}

		// determine the style to use
		String style = "patientservice.css";
		if(commands.containsKey("style")){
			style = commands.get("style");
		}
		
		// check for no data, return null result
		File dataFolder = new File(sessionFolder.getAbsolutePath()+File.separator+DataFolder);
		if(!dataFolder.exists()){
			DataResponse dResp = new DataResponse();
			dResp.handleMissingData(resp, uid, prefix, style);
			return;
		}
		
		//check if download is ok
		if(commands.containsKey("download")){
			// Downloads need a security token that matches; unsecured sessions can never be
			// downloaded.
			if(isDownloadable(sessionFolder, secToken)){
				Download dl = new Download();
				dl.download(resp, dataFolder, uid);
			}
			else{
				try{
					Thread.sleep(1000);
				}
				catch(Throwable t){}
				resp.setStatus(401);
			}
			return;
		}

		// create preview folder
		File prev = new File(sessionFolder.getAbsolutePath()+File.separator+PrevFolder);
		prev.mkdir();
		
		//check cache first, if ok, go loading a preview
		CacheChecker cList = new CacheChecker();
		cList.checkCache(dataFolder, prev, uid);
		
		// create the expected output json object
		DataStructure ds = new DataStructure();
		JSONArray sers = ds.getSeries(dataFolder, prev, uid);
		JSONArray stys = ds.getStudies(dataFolder, prev);

		//look for preview request
		boolean collectHPs = commands.containsKey("hps");
		boolean createPreview = commands.containsKey("preview");
		
		//proceed preview request is given
		JSONObject applicableHPs = null;
		if(createPreview){
			Hangings hps = new Hangings();
			applicableHPs = hps.createPreviews(prev, uid, commands, secToken);
		}
		
		//check if hanging exist
		if(collectHPs){
			Hangings hps = new Hangings();
			applicableHPs = hps.collectHPs(prev, uid, secToken);
		}
		
		//if triggerload is set to true, load the data into the DalveliaSesionControler
		boolean triggerLoad = commands.containsKey("triggerload") && "true".equals(commands.get("triggerload"));
		
		//check if valid only if trigger load is requested, otherwise call does not create a session
		if(triggerLoad){
			// check for valid access data
			if(!isValid(sessionFolder)){
				// print only one 403 per second
				try{
					Thread.sleep(1000);
				}
				catch(Throwable t){}
				resp.setStatus(403);
				return;
			}
		
			// data exists, so trigger session start
			Servlet.callServlet(uid, "folder://[cfg:uploader.loc]/"+HashUtil.repo.urlCode(uid)+"/"+DataFolder+"/", false, false, null, secToken);
			// this browser passed code, pass phrase and payment: it may display this session
			SecureServlet.grantDisplay(req, uid);
		}

		// perpare final response
		JSONObject response = new JSONObject();
		response.put("id", uid);
		response.put("ren-url", prefix+"/renderer.html?style="+style+"&sId="+uid+"&ui=beginner");
		response.put("sers", (new HangingUtil().mergeSeries(sers, applicableHPs, uid, prefix)));
		response.put("stys", (new HangingUtil().mergeStudies(stys, applicableHPs, uid, prefix)));
		
		resp.setHeader("Access-Control-Allow-Origin", "*");
		OutputStream out = resp.getOutputStream();
		out.write(response.toString().getBytes());
		resp.setStatus(200);
	}

	/**
	 * The UploadServlet copy is private, so this class keeps its own.
	 */
	private static File resolveInside(File base, String name) throws IOException {
		File f = new File(base.getAbsolutePath()+File.separator+name);
		String basePath = base.getCanonicalPath()+File.separator;
		if(!f.getCanonicalPath().startsWith(basePath)){
			throw new IOException("Invalid file name: "+name);
		}
		return f;
	}

	/**
	 * Valid only with an account that has more than zero valid seconds left.
	 */
	protected boolean isValid(File sessionFolder) {
		ValidFile valFile = valFac.create(sessionFolder);
		Account acc = valFile.readValidFileContent();
		if(acc==null){
			return false;
		}
		int validSeconds = Account.computeValidSeconds(acc);
		if(validSeconds<=0){
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true if unsecured or if the secure token coincides with the security token of the repo.
	 * @param sessionFolder repo folder uid
	 * @param secToken token from the request
	 * @return true if unsecured or token matches
	 */
	protected boolean isSecured(File sessionFolder, String secToken) {
		ValidFile valFile = valFac.create(sessionFolder);
		Account acc = valFile.readValidFileContent();
		if(acc==null){
			return true;
		}
		if(acc.secToken!=null){
			if(!acc.secToken.equals(secToken)){
				return false;
			}
		}
		// is unsecured or request matched security token
		return true;
	}
	
	protected boolean isDownloadable(File sessionFolder, String secToken) {
		ValidFile valFile = valFac.create(sessionFolder);
		Account acc = valFile.readValidFileContent();
		if(acc==null){
			return false;
		}
		//do not allow for unsecured data
		if(acc.secToken==null){
			return false;
		}
		if(!acc.secToken.equals(secToken)){
			return false;
		}
		// request matched security token
		return true;
	}
}
