package net.valvizo.ask.data.source;

import net.valvizo.ask.data.model.UserModel;

// Java, so that its callers may take the parameters as nullable or not.
public interface UserSourceInterface {
    void onSuccess(UserModel userModel);
    void onFailure(String error);
}
