package upnp;

import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;

import org.apache.http.message.BasicNameValuePair;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionExecutor;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.action.RemoteActionInvocation;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.profile.RemoteClientInfo;
import org.jupnp.model.types.ErrorCode;

/**
 * An action of a service. The arguments are copied, so the caller may reuse its list. jUPnP parses the SOAP
 * request; the handler gets the inputs as strings and gives its outputs as strings, which are converted to the
 * types of their state variables.
 */
public class Action implements ActionExecutor {
    final String name;
    final List<Argument> arguments;
    final ActionHandler handler;

    public Action(String name, List<Argument> arguments, ActionHandler handler) {
        this.name = name;
        this.arguments = new ArrayList<>(arguments);
        this.handler = handler;
    }

    org.jupnp.model.meta.Action toJupnp() {
        ActionArgument[] args = new ActionArgument[arguments.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = arguments.get(i).toJupnp();
        }
        return new org.jupnp.model.meta.Action(name, args);
    }

    @Override
    public void execute(ActionInvocation<LocalService> invocation) {
        Attributes inputs = new Attributes();
        for (ActionArgumentValue<LocalService> value : invocation.getInput()) {
            if (value.getValue() != null) {
                inputs.putValue(value.getArgument().getName(), value.toString());
            }
        }
        // a SOAP request's invocation carries the caller in its RemoteClientInfo (its getClientInfo() is null)
        RemoteClientInfo client = invocation instanceof RemoteActionInvocation
                ? ((RemoteActionInvocation) invocation).getRemoteClientInfo()
                : invocation.getClientInfo() instanceof RemoteClientInfo ? (RemoteClientInfo) invocation.getClientInfo() : null;
        String address = client != null && client.getRemoteAddress() != null ? client.getRemoteAddress().getHostAddress() : null;
        List<BasicNameValuePair> outputs = new ArrayList<>();
        try {
            handler.handle(this, inputs, outputs, address);
            for (BasicNameValuePair output : outputs) {
                ActionArgument<LocalService> argument = invocation.getAction().getOutputArgument(output.getName());
                if (argument != null) {
                    invocation.setOutput(new ActionArgumentValue<>(argument, argument.getDatatype().valueOf(output.getValue())));
                }
            }
        } catch (ActionException e) {
            invocation.setFailure(new org.jupnp.model.action.ActionException(e.getErrorCode(), e.getMessage()));
        } catch (Exception e) {
            invocation.setFailure(new org.jupnp.model.action.ActionException(ErrorCode.ACTION_FAILED, e.toString()));
        }
    }
}
