/*
 * Posts a feedback email request to the web console and reduces the outcome to the string
 * "Success" or "Failed".
 */
package com.telnerex.mobile.base.browse;

import android.content.Context;

import com.telnerex.mobile.base.http.ApiClient;
import com.telnerex.mobile.base.http.HttpRequest;
import com.telnerex.mobile.base.http.HttpResponse;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.edge.R;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class FeedbackSender {

	/**
	 * Subject and description go through transformString before being quoted as attributes of the
	 * request element. Success needs the response root to carry an errorMessage attribute whose
	 * text is blank; a missing attribute, any non-blank text, an HTTP error or any exception gives
	 * "Failed".
	 */
	public static String sendFeedbackEmail(Context context, String subject, String description, String version) { 
		String message = null;
		String webServerUrl = RequestBuilder.buildWebConsoleUrl(context, "/SendFeedbackEmail", false);				
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<App_SendEmailReq subject=\"" + CVUtilMethods.transformString(subject)
					+ "\" body=\"" + CVUtilMethods.transformString(description) + "\"");			
			sb.append(" />");
			HttpRequest httpRequest = HttpRequest.post(webServerUrl, sb.toString());
			httpRequest.setContentType("text/xml");
			HttpResponse httpResponse = ApiClient.send(context, httpRequest);
			if(httpResponse.getError()){
				message = "Failed";
				// Error code 9999 additionally shows the no-network toast before returning
				// "Failed".
				if(httpResponse.getErrorCode() == 9999){
					CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
				}
			}else{
				String response = httpResponse.getBody();
				SAXReader reader = new SAXReader();					
				Document responseDom = reader.read(new StringReader(response));
				Element responseElement = responseDom.getRootElement();
				if(responseElement.attribute("errorMessage") != null){
					message = responseElement.attribute("errorMessage").getText();
				}
				// errorMessage="  " trims to length 0 and gives "Success"; errorMessage="Denied"
				// gives "Failed", and so does a null message when the attribute is absent.
				if(message != null && message.trim().length() == 0){
					message = "Success";
				}else{
					message = "Failed";
				}
			}
		} catch (DocumentException e) {
			e.printStackTrace();
			message = "Failed";
		} catch (Exception e) {			
			e.printStackTrace();
			message = "Failed";
		}
		
		return message;
	}
}
