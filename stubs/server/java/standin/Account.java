/*
 * Part of the server stand-in (stubs/server): the account calls beside sign-in. getGlobalParam
 * answers from global-params.csv; SendFeedbackEmail records each feedback it receives, with the
 * sender, by appending it to feedback.txt in the stand-in's data folder (one line, tab-separated:
 * login, subject, body, with line breaks written as \n).
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

final class Account implements StandInServer.Routes {

    private final Map<String, String> globalParams = new LinkedHashMap<>();
    private final Path feedbackFile;

    Account(Path globalParamsFile, Path feedbackFile) throws IOException {
        this.feedbackFile = feedbackFile;
        for (String line : Files.readAllLines(globalParamsFile, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] row = line.split(",", -1);
                globalParams.put(row[0], row[1]);
            }
        }
    }

    @Override
    public StandInServer.Reply route(StandInServer.Call call) throws Exception {
        switch (call.path) {
            case "/RestServlet/getGlobalParam":
                return globalParam(call.xml());
            case "/RestServlet/SendFeedbackEmail":
                return sendFeedback(call.user, call.xml());
            default:
                return null;
        }
    }

    /** The parameter's value in root@name, "" for a parameter the server does not have. */
    private StandInServer.Reply globalParam(Element request) {
        String value = globalParams.getOrDefault(Xml.attr(request, "name"), "");
        return StandInServer.Reply.xml("<App_IdName name=\"" + Xml.esc(value) + "\"/>");
    }

    /** errorMessage="" on success; a request without a body text is refused with its message. */
    private StandInServer.Reply sendFeedback(Accounts.User user, Element request) throws IOException {
        if (request == null || Xml.attr(request, "body").isBlank()) {
            return StandInServer.Reply.xml("<App_SendEmailResp errorCode=\"1\" errorMessage=\"No feedback text\"/>");
        }
        String record = line(user.login) + "\t" + line(Xml.attr(request, "subject")) + "\t" + line(Xml.attr(request, "body")) + "\n";
        synchronized (this) {
            Files.createDirectories(feedbackFile.getParent());
            Files.write(feedbackFile, record.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return StandInServer.Reply.xml("<App_SendEmailResp errorCode=\"0\" errorMessage=\"\"/>");
    }

    private static String line(String text) {
        return text.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }
}
