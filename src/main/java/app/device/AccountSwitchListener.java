/*
 * Callback that receives the newly selected cloud account after a switch.
 */
package app.device;

public interface AccountSwitchListener {
    void onAccountSwitched(CloudAccount newAccount);
}
