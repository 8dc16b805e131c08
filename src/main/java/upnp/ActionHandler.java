package upnp;

import java.util.List;
import java.util.jar.Attributes;

import org.apache.http.message.BasicNameValuePair;

/**
 * Runs one action: arguments holds the input arguments by name as strings, the handler adds the output
 * arguments to outputs, and errorHandlerAddress is the address of the control point that called.
 */
public interface ActionHandler {
    void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
            throws ActionException;
}
