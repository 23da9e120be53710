/*
 * Wraps three web console calls made on behalf of the screen that owns the given Context: a user
 * and group suggestion search, a fetch of a client's available user profiles, and setting the
 * default profile on a client. Each call builds its URL with RequestBuilder.buildWebConsoleUrl,
 * sends it through ApiClient and parses the XML body with the reader from newSafeReader. An error
 * code of 9999 on the response shows a no-network toast. Fetched profiles and a newly set default
 * profile are stored through ProfileStore. The only shared state is the Context, and the calls
 * need no fixed order.
 */
package com.telnerex.mobile.base.browse;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.telnerex.mobile.base.database.ProfileStore;
import com.telnerex.mobile.base.http.ApiClient;
import com.telnerex.mobile.base.http.HttpRequest;
import com.telnerex.mobile.base.http.HttpResponse;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.model.PrincipalType;
import com.telnerex.mobile.base.model.Setting;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.sharing.Recipient;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.edge.R;

import java.io.StringReader;
import java.util.ArrayList;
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

public class UsersHandler {

    Logger log = LoggerFactory.getLogger(UsersHandler.class);
    /**
     * Used to build URLs, send requests, look up string resources, show toasts and open
     * ProfileStore.
     */
    private Context context;

    public UsersHandler(Context con) {
        this.context = con;
    }
    /**
     * Returns null, not an empty list, when the response is an error or any exception is thrown,
     * so callers must check for null before using the result.
     */
    public List<Recipient> searchUsers(String searchString) {
        List<Recipient> items = null;
        // Asks for at most 10 suggestions across domain and CommCell users and groups, matching on
        // display name and alias. Uri.encode percent-encodes the pattern, so "a&b" is sent as
        // "a%26b" and cannot add query parameters.
        String urlPath = "/getADUserSuggestions?namePattern=" + Uri.encode(searchString) + "&pageSize=10&getDomainUsers=true&getCommcellUsers=true&getDomainGroups=true&getCommCellGroups=true&searchOnDisplayName=true&searchOnAliasName=true&ignoreSmtpRule=true";
        String url = RequestBuilder.buildWebConsoleUrl(context, urlPath, false);
        try {
            HttpRequest request = HttpRequest.get(url);
            HttpResponse response = ApiClient.send(context, request);
            if (!response.getError()){
                items = parseUsers(response.getBody());
            } else if (response.getErrorCode() == 9999){
               CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
            }
        } catch (Exception e){
            log.error("Error fetching user suggestions.");
        }
        return items;
    }



    /**
     * Turns each users element into a Recipient whose type and id come from its entityType
     * attribute. If the body cannot be parsed, the DocumentException is caught and an empty list
     * is returned, so this never returns null.
     */
    private List<Recipient> parseUsers(String body) {
        List<Recipient> users = new ArrayList<>();
        try {
            final Document xmlDoc = newSafeReader().read(new StringReader(body));
            // The leading "//" matches the element at any depth, not only at the document root.
            List nodes = xmlDoc.selectNodes("//DM2ContentIndexing_CvEventUsers/users");
            Log.d("UsersHandler", " the size of the list - " + nodes.size());
            for(Object aChild : nodes) {
                Node child = (Node)aChild;
                Recipient privilegedUser = new Recipient();
                int type = CVUtilMethods.getXmlInt(child, "@entityType");
                // CommCell users and external users both become USER and read their id from the
                // userId child, while both group kinds read groupId.
                if(type == PrincipalType.COMMCELL_USER.getCode() || type == PrincipalType.EXTERNAL_USER.getCode()){
                    privilegedUser.setType(Recipient.RecipientType.USER);
                    privilegedUser.setId(CVUtilMethods.getXmlInt(child, "userId"));
                }else if (type == PrincipalType.COMMCELL_GROUP.getCode()){
                    privilegedUser.setType(Recipient.RecipientType.COMMCELL_GROUP);
                    privilegedUser.setId(CVUtilMethods.getXmlInt(child, "groupId"));
                }else if (type == PrincipalType.EXTERNAL_GROUP.getCode()){
                    privilegedUser.setType(Recipient.RecipientType.EXTERNAL_GROUP);
                    privilegedUser.setId(CVUtilMethods.getXmlInt(child, "groupId"));
                }else{
                    privilegedUser.setType(Recipient.RecipientType.NONE);
                }
                // The displayName attribute becomes the name and loginName becomes the email.
                privilegedUser.setName(CVUtilMethods.getXmlText(child, "@displayName"));
                privilegedUser.setEmail(CVUtilMethods.getXmlText(child, "@loginName"));
                users.add(privilegedUser);
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return users;
    }

    /**
     * Posts the client id, reads the default profile name and then builds one Setting per
     * availableUserProfiles element. Returns true whenever a non-error response parses, even if it
     * lists no profiles. Returns false on an error response or a DocumentException. Only
     * DocumentException is caught here, unlike searchUsers.
     */
    public boolean fetchClientProfiles(int clientId){
        List<Setting> clientProfiles = new ArrayList<>();
        String url = RequestBuilder.buildWebConsoleUrl(context, "/GetClientUserProfile", false);
        StringBuilder requestBuilder = new StringBuilder("<App_GetClientUserProfileReq>");
        requestBuilder.append("<client clientId = \"").append(clientId).append("\"/>");
        requestBuilder.append("</App_GetClientUserProfileReq>");
        Log.d("UsersHandler","Request to get user profiles - "+requestBuilder.toString());
            try {
                HttpRequest request = HttpRequest.post(url, requestBuilder.toString());
                HttpResponse response = ApiClient.send(context, request);
                if (!response.getError()) {
                    String responseData = response.getBody();
                    log.debug("user profiles response on client - "+clientId+" - "+responseData);
                    final Document xmlDoc = newSafeReader().read(new StringReader(responseData));
                    // Stays empty when the response has no userProfileMap, so no profile with a
                    // non-empty name is marked enabled.
                    String defaultProfile = "";
                    Node node = xmlDoc.selectSingleNode("//App_GetClientUserProfileResp/clientUserProfiles/userProfileMap");
                    if(node!=null)
                        defaultProfile = CVUtilMethods.getXmlText(node,"@localUserProfile");
                    List nodes = xmlDoc.selectNodes("//App_GetClientUserProfileResp/clientUserProfiles/availableUserProfiles");
                    Log.d("UsersHandler", "Size of the list is - "+nodes.size());
                    for (Object aChild : nodes) {
                        Node child = (Node) aChild;
                        Setting profile = new Setting();
                        // Each Setting carries the client id in its priority field.
                        profile.setPriority(clientId);
                        String profileName = CVUtilMethods.getXmlText(child, "@val");
                        profile.setTag(profileName);
                        // The match ignores case, so a default of "Admin" enables a profile named
                        // "admin".
                        if (profileName.equalsIgnoreCase(defaultProfile))
                            profile.setEnabled(true);
                        clientProfiles.add(profile);
                    }
                    // ProfileStore is written only when at least one profile came back. An empty
                    // list still returns true.
                    if(clientProfiles.size() > 0){
                        new ProfileStore(context).saveProfiles(clientProfiles, clientId);
                    }
                    return true;
                } else if (response.getErrorCode() == 9999){
                    CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
                }
            }catch(DocumentException ex){
                log.error("DocumentException while fetching user profiles on client - "+clientId+" is - "+ex.getMessage());
            }
        return false;
    }

    /**
     * Returns a blank PathCrumb on success, on a network error and on a parse failure. Only an
     * error code reported by the server gives index -1 with the error text as label. The initial
     * message is used when the server sends an errorCode without an errorMessage.
     */
    public PathCrumb setDefaultProfile(Setting profile, String password, int clientId) {
        String errorMsg = "Error Creating Folder";
        int errorLevel = 0;
        PathCrumb crumb = new PathCrumb();
        // The current user's count is sent as userId and its color as userName.
        ViewOptions user = CurrentUserCache.getCurrentUser();
        String url = RequestBuilder.buildWebConsoleUrl(context, "/SetClientUserProfile", false);
        String passwd = "";
        // Non-blank passwords are Base64 encoded, and trim drops the trailing newline that
        // Base64.DEFAULT appends. Base64 text needs no XML escaping, while the profile tag and
        // user name below go through escapeXml.
        if(password!=null && password.trim().length() > 0)
            passwd = Base64.encodeToString(password.getBytes(), Base64.DEFAULT).trim();
        StringBuilder requestBuilder = new StringBuilder("<App_SetClientUserProfileReq>");
        requestBuilder.append("<client clientId=\"").append(clientId).append("\"/>");
        requestBuilder.append("<userProfileMap localUserProfile=\"").append(escapeXml(profile.getTag())).append("\" password=\"").append(passwd).append("\">");
        requestBuilder.append("<registeredUser userId=\"").append(user.getCount()).append("\" userName=\"").append(escapeXml(user.getColor())).append("\"/>");
        requestBuilder.append("</userProfileMap>");
        requestBuilder.append("</App_SetClientUserProfileReq>");
        try {
            HttpRequest request = HttpRequest.post(url, requestBuilder.toString());
            HttpResponse response = ApiClient.send(context, request);
            if (!response.getError()) {
                String responseData = response.getBody();
                log.debug("set default user profile response for client - "+clientId+" - "+responseData);
                SAXReader reader = newSafeReader();

                Document doc = reader.read(new StringReader(responseData));
                Element root = doc.getRootElement();
                int errorCode = 0;
                // A response root with no errorCode attribute counts as success.
                if (root.attribute("errorCode") != null)
                    errorCode = Integer.parseInt(root.attribute("errorCode").getText());
                if (root.attribute("errorMessage") != null)
                    errorMsg = root.attribute("errorMessage").getText();
                if(errorCode == 0){
                    log.debug("Default client user profile has been set to - "+profile.getTag());
                    // The local default is stored only after the server reports success.
                    new ProfileStore(context).saveDefaultProfile(profile, clientId);
                }else{
                    errorLevel = 1;
                    log.error("Error while setting default user profile - "+errorMsg);
                }
            } else if (response.getErrorCode() == 9999) {
                CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
                // A network failure leaves errorLevel at 0, so the caller gets a blank crumb
                // rather than an error crumb.
                errorLevel = 0;
            }
        }catch(DocumentException ex){
            log.error("Exception while setting a client user profile for client - "+clientId);
        }
        // errorLevel becomes non-zero only on the server-reported error branch above.
        if(errorLevel != 0){
            // which means there is an error
            crumb.setIndex(-1);
            crumb.setLabel(errorMsg);
        }
        return crumb;
    }

    // Reader that resolves external entities to empty content
    private static SAXReader newSafeReader() {
        SAXReader reader = new SAXReader();
        // Every public or system id resolves to an empty stream, so external DTDs and entities add
        // no content and nothing is read from files or the network. A new reader is created on
        // each call.
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return reader;
    }

    // Escapes a value for use inside a double-quoted XML attribute
    private static String escapeXml(Object value) {
        // & must be replaced first, or the & inside &lt; would become &amp;lt;. For example a"b<c
        // becomes a&quot;b&lt;c. A null value becomes the text "null".
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
