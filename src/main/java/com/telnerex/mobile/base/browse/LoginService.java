/*
 * Performs a two-step single sign-on and a redirect lookup for a user. loginWithSso Base64-encodes
 * the credential, loginOnIdp posts it to the identity provider's login endpoint and reads back a
 * token attribute, and loginOnOwnCs posts that token as an auto-login message to the user's own
 * server and packs the returned token and user attributes into a ShareSettings. The NodeInfo
 * argument carries state between the steps: loginWithSso writes the encoded password into its
 * owner field for loginOnIdp to read, and a redirect response flips its selected flag, which picks
 * SSL for later URLs. Every response is parsed with a reader whose entity resolver returns empty
 * input.
 */
package com.telnerex.mobile.base.browse;

import android.content.Context;
import android.util.Base64;

import com.telnerex.mobile.base.model.FileRecord;
import com.telnerex.mobile.base.model.NodeInfo;
import com.telnerex.mobile.base.model.ShareSettings;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.base.util.TemplateBuilder;
import com.telnerex.mobile.base.http.ApiClient;
import com.telnerex.mobile.base.http.HttpRequest;
import com.telnerex.mobile.base.http.HttpResponse;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * LoginService handles to get the server from IDP
 *
 */
public class LoginService {

    static Logger logger = LoggerFactory.getLogger(LoginService.class);
    /**
     * Passed to RequestBuilder and ApiClient on every call; the no-argument constructor leaves it
     * null, and it is passed on as null.
     */
    private Context context;

    public LoginService() {
    }

    public LoginService(Context context) {
        this.context = context;
    }

    /**
     * This method will login with SSO
     */
    public ShareSettings loginWithSso(NodeInfo commcell, String url) {
        logger.debug("In doSSOLogin method ");
        // Returned unchanged, with default fields, when the url is empty or no token comes back.
        ShareSettings shareSettings = new ShareSettings();
        String password = commcell.getPath();
        // The password is taken from the node's path; null or blank becomes the empty string.
        // Flags 0 is Base64.DEFAULT, which ends the output with a newline that trim removes, e.g.
        // "abc" becomes "YWJj".
        if (password != null && password.trim().length() > 0) {
            password = Base64.encodeToString(password.getBytes(), 0).trim();
        } else {
            password = "";
        }
        // loginOnIdp reads the password back through getOwner, so this must happen before that
        // call.
        commcell.setOwner(password);
        // The second step runs only when the first produced a non-empty token; otherwise the
        // default ShareSettings is returned.
        if (!CVUtilMethods.isEmptyText(url)) {
            String samlToken = loginOnIdp(commcell, url);
            if (!CVUtilMethods.isEmptyText(samlToken)) {
                shareSettings = loginOnOwnCs(samlToken, commcell);
            }
        }
        return shareSettings;
    }

    /**
     * Will retrieve the redirect url for a particular user
     */
    public FileRecord getRedirectUrlForUser(NodeInfo commcell) {
        // Fields are used as a result holder: size gets the HTTP status, name the redirect URL,
        // path the app key and kind the app type.
        FileRecord fileRecord = new FileRecord();
        logger.debug("Begin getRedirectUrlForUser method");
        // The node's selected flag decides whether the servlet URL is built for SSL.
        boolean isSSL = commcell.isSelected();
        String url = TemplateBuilder
                .of("/CommcellRedirect/RedirectListforUser?user={userName}")
                .put("userName", URLEncoder.encode(commcell.getName()))
                .build();
        String redirectUrl = RequestBuilder.buildRestServletUrl(context, commcell.getLabel(), url, isSSL);
        logger.debug("Get request sent to - " + redirectUrl);
        HttpRequest request = HttpRequest.get(redirectUrl);
        // Only this first request turns off renewal on auth failure; the retry request built below
        // does not set it.
        request.setRenewOnAuthFailure(false);
        HttpResponse response = ApiClient.send(context, request);
        if (response.getError()) {
            int statusCode = response.getStatusCode();
            // On a 301, 302 or 307 the request is sent once more with the opposite scheme, and the
            // flipped flag is stored back on the node so later calls use it. E.g. selected false
            // and a 301 reply: the retry goes out with SSL and the node ends with selected true.
            if (statusCode == 307 || statusCode == 301 || statusCode == 302) {
                isSSL = !commcell.isSelected();
                redirectUrl = RequestBuilder.buildRestServletUrl(context, commcell.getLabel(), url, isSSL);
                commcell.setSelected(isSSL);
                request = HttpRequest.get(redirectUrl);
                response = ApiClient.send(context, request);
            }
        }
        // The status of the final response is recorded even when it failed, so callers can tell a
        // failure apart from an empty result.
        fileRecord.setSize(response.getStatusCode());
        if (!response.getError()) {
            String body = response.getBody();
            logger.debug("Response received for getRedirectUrlForUser - " + body);
            SAXReader xmlReader = createXmlReader();
            try {
                Document document = xmlReader.read(new StringReader(body));
                Node errorNode = document.selectSingleNode("//App_RedirectsForUser/error");
                int errorCode = CVUtilMethods.getXmlInt(errorNode, "@errorCode");
                // Redirect fields are read only when the error element reports code 0.
                if (errorCode == 0) {
                    List nodeList = document.selectNodes("//App_RedirectsForUser/AvailableRedirects");
                    if (!nodeList.isEmpty()) {
                        // Only the first AvailableRedirects entry is used; any others are ignored.
                        Node node = (Node) nodeList.get(0);
                        fileRecord.setName(CVUtilMethods.getXmlText(node, "@redirectUrl"));
                        fileRecord.setPath(CVUtilMethods.getXmlText(node, "@appKey"));
                        fileRecord.setKind(CVUtilMethods.getXmlInt(node, "@appType"));
                    }
                }
            } catch (DocumentException e) {
                // A parse failure leaves name, path and kind unset while size still holds the
                // status.
                e.printStackTrace();
            }
        }
        return fileRecord;
    }

    /**
     * will login on IDP (identity provider(cloud))
     */
    public String loginOnIdp(NodeInfo commcell, String url) {
        logger.debug("Begin doLoginOnIDP method");
        // Stays empty on any failure; loginWithSso treats an empty token as a failed login.
        String samlToken = "";
        StringBuilder postData = new StringBuilder();
        // The request asks for a token with samltokenValidityInMins set to 20; the user name is
        // escaped, and the password is the owner value that loginWithSso sets to Base64 text.
        postData.append("<DM2ContentIndexing_CheckCredentialReq mode=\"4\" username=\"" + escapeXmlAttribute(commcell.getName())
                + "\" password=\"" + commcell.getOwner() + "\" authTokenType=\"3\">").append("<specialInputs>")
                .append("<nameValues name=\"samltokenValidityInMins\" value=\"20\" />").append("</specialInputs>")
                .append("</DM2ContentIndexing_CheckCredentialReq>");

        // The endpoint is appended to the caller's url directly, so the node's SSL flag does not
        // affect this request.
        String source = url + "/RestServlet/Login";
        logger.debug("doLoginOnIDP request sent to - " + source);

        HttpRequest request = HttpRequest.post(source, postData.toString());
        HttpResponse response = ApiClient.send(context, request);
        if (!response.getError()) {
            String body = response.getBody();
            logger.debug("Response received for doLoginOnIDP");
            SAXReader xmlReader = createXmlReader();
            try {
                Document document = xmlReader.read(new StringReader(body));
                Element rootElement = document.getRootElement();
                if (rootElement.attribute("token") != null) {
                    samlToken = rootElement.attribute("token").getText();
                    logger.debug("saml token received");
                }
            } catch (DocumentException e) {
                e.printStackTrace();
            }
        }
        return samlToken;
    }

    /**
     * Will login on Own cs
     */
    public ShareSettings loginOnOwnCs(String samlToken, NodeInfo commcell) {
        logger.debug("Begin doLoginOnOwnCS method");
        boolean isSSL = commcell.isSelected();
        // Stays disabled with no view options unless the response root has a token attribute.
        ShareSettings shareSettings = new ShareSettings();
        StringBuilder postData = new StringBuilder();
        // The node description fills both hostName and deviceId; username and password are left
        // empty because the identity comes from the autoLogin message carrying the token.
        postData.append("<DM2ContentIndexing_CheckCredentialReq hostName=\"" + escapeXmlAttribute(commcell.getDescription())
                + "\" deviceId =\"" + escapeXmlAttribute(commcell.getDescription()) + "\" "
                + "username=\"\" password=\"\" mode=\"4\" flags=\"2\" clientType=\"2\">")
                .append("<autoLogin autoLoginType=\"5\" encryptedMessage=\""
                        + samlToken + "\" />")
                .append("</DM2ContentIndexing_CheckCredentialReq>");
        String source = RequestBuilder.buildRestServletUrl(context, commcell.getLabel(), "/Login", isSSL);
        logger.debug("doLoginOnOwnCS request sent to - " + source);
        HttpRequest request = HttpRequest.post(source, postData.toString());
        HttpResponse response = ApiClient.send(context, request);
        if (response.getError()) {
            int statusCode = response.getStatusCode();
            // Same one-time scheme flip and retry as in getRedirectUrlForUser, also written back
            // to the node.
            if (statusCode == 307 || statusCode == 301 || statusCode == 302) {
                isSSL = !commcell.isSelected();
                source = RequestBuilder.buildRestServletUrl(context, commcell.getLabel(), "/Login", isSSL);
                commcell.setSelected(isSSL);
                request = HttpRequest.post(source, postData.toString());
                response = ApiClient.send(context, request);
            }
        }
        if (!response.getError()) {
            String body = response.getBody();
            logger.debug("Response received for doLoginOnOwnCS");
            SAXReader xmlReader = createXmlReader();
            try {
                Document document = xmlReader.read(new StringReader(body));
                Element rootElement = document.getRootElement();
                if (rootElement.attribute("token") != null) {
                    String webConsoleToken = rootElement.attribute("token").getText();
                    shareSettings.setTitle(webConsoleToken);
                    shareSettings.setEnabled(true);
                    // The session record reuses generic fields: color holds the node's user name,
                    // category its label, icon the returned userName, label the userGUID and url
                    // the token. PreviewLoader reads url as the auth token, color as the user name
                    // and label as the cache directory name.
                    ViewOptions viewOptions = new ViewOptions();
                    viewOptions.setColor(commcell.getName());
                    viewOptions.setCategory(commcell.getLabel());
                    viewOptions.setIcon(rootElement.attribute("userName").getText());// Username
                    viewOptions.setLabel(rootElement.attribute("userGUID").getText());// GUID
                    // aliasName must parse as an int; otherwise NumberFormatException propagates
                    // to the caller, since only DocumentException is caught.
                    viewOptions.setCount(Integer.parseInt(rootElement.attribute("aliasName").getText()));

                    viewOptions.setUrl(webConsoleToken);// WebConsoleToken
                    viewOptions.setNote(commcell.getDescription());
                    viewOptions.setTimestamp(System.currentTimeMillis());
                    // Records the node's selected flag after any scheme flip above, so the session
                    // keeps the scheme that worked.
                    viewOptions.setVisible(commcell.isSelected());
                    shareSettings.setViewOptions(viewOptions);
                }
            } catch (DocumentException e) {
                e.printStackTrace();
            }
        }
        return shareSettings;
    }

    /**
     * Escapes a value placed inside a double-quoted XML attribute.
     */
    private static String escapeXmlAttribute(String value) {
        // Null is returned as is, and string concatenation then writes the literal text null into
        // the attribute.
        if (value == null) {
            return null;
        }
        // "&" is replaced first so the entities added later are not escaped again: a"b becomes
        // a&quot;b, not a&amp;quot;b.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Creates a reader that never resolves external entities of a response.
     */
    private static SAXReader createXmlReader() {
        SAXReader xmlReader = new SAXReader();
        xmlReader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                // Returning an empty InputSource rather than null keeps the parser from opening
                // the systemId itself, so a DOCTYPE or entity reference reads nothing.
                return new InputSource(new StringReader(""));
            }
        });
        return xmlReader;
    }

}
