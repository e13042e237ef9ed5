/*
 * Coordinates push registration for the signed-in account and uses one shared generation number to
 * decide whether a late result may still be stored or shown. configure, logout and disable each
 * start a new generation. Work on the IO executor and in the Firebase token listener captures that
 * number and drops its effects once the number has moved on. Identity writes and callback
 * publication check the generation under the class lock, so no new generation can begin between
 * the check and the write. In configure, server state comes first, then Firebase setup, then a
 * token, which register posts; registerSaved posts a token under whatever generation is current.
 */
package vn.com.velvaro.erp;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.function.Consumer;

import org.json.JSONObject;

// Monotonic publication boundary: logout, account replacement, and opt-out invalidate
// delayed Firebase and network completions before they can redisplay identity-bound state.
final class PushCoordinator {
    /**
     * Only begin changes this, always under the class lock, and every read goes through a
     * synchronized method. It starts at 0, so the first begin returns 1.
     */
    private static long generation = 0;

    private PushCoordinator() {
    }

    /**
     * Any value captured before this call becomes stale. For example, configure captures 3, logout
     * then makes it 4, and configure's later publish sees 4 != 3 and drops its result.
     */
    private static synchronized long begin(){
        return ++generation;
    }

    private static synchronized long current(){
        return generation;
    }

    private static synchronized boolean current(long value){
        return generation == value;
    }

    /**
     * The account id is added to the result before the callback sees it, and a failed put is
     * ignored. The callback runs while the class lock is held, so any begin waits until the
     * callback returns.
     */
    private static void publish(
            long value,
            String accountId,
            Consumer<JSONObject> callback,
            JSONObject result
    ){
        // The generation check and callback publication share one lock acquisition.
        // Logout can either complete first or start after this response, never in between.
        synchronized(PushCoordinator.class){
            if(!current(value))return;
            try{
                result.put("accountId",accountId);
            }catch(Exception ignored){
            }
            callback.accept(result);
        }
    }

    /**
     * This is the body for the push DELETE and POST requests, naming the account the request is
     * meant for; register adds the token to it.
     */
    private static JSONObject identityBody(String accountId){
        JSONObject body=new JSONObject();
        try{
            body.put("expected_account_id",accountId);
        }catch(Exception ignored){
        }
        return body;
    }

    /**
     * This returns false when the block is null or any of the four fields is missing, because
     * optString gives an empty string for those. An existing app is kept only when its application
     * id and project id both match, so a changed API key or sender id alone keeps the old app.
     * Otherwise the old app is deleted and a new one is built. A RuntimeException from Firebase
     * also yields false.
     */
    static synchronized boolean initialize(Context context, JSONObject firebase){
        if(firebase==null)return false;
        String appId=firebase.optString("application_id");
        String apiKey=firebase.optString("api_key");
        String projectId=firebase.optString("project_id");
        String sender=firebase.optString("sender_id");
        if(appId.isEmpty()||apiKey.isEmpty()||projectId.isEmpty()||sender.isEmpty())return false;
        try{
            if(!FirebaseApp.getApps(context).isEmpty()){
                FirebaseApp existing=FirebaseApp.getInstance();
                if(appId.equals(existing.getOptions().getApplicationId())
                        &&projectId.equals(existing.getOptions().getProjectId())){
                    return true;
                }
                existing.delete();
            }
            FirebaseApp.initializeApp(context,new FirebaseOptions.Builder()
                    .setApplicationId(appId).setApiKey(apiKey).setProjectId(projectId)
                    .setGcmSenderId(sender).build());
            return true;
        }catch(RuntimeException ignored){
            return false;
        }
    }

    /**
     * This uses the firebase block that configure stored. If there is none, optJSONObject gives
     * null, initialize returns false, and the result is ignored.
     */
    static void initializeSaved(Context context){
        initialize(context,NativeStore.read(context).optJSONObject("firebase"));
    }

    static void configure(
            Context context,
            String csrf,
            String accountId,
            Consumer<JSONObject> callback
    ){
        // The generation is captured before the network request, so a logout or disable during the
        // request cancels everything that follows.
        long value=begin();
        CfcApplication.IO.execute(()->{
            try{
                // The authenticated server response is authoritative for the Firebase app
                // and the account/device identity.
                JSONObject response=NativeApi.request(
                    context,NativeApi.PUSH,"GET",null,null
                );
                String account=response.optString("account_id");
                String device=response.optString("device_id");
                // A server account that differs from the caller's, or an invalid device id, throws
                // here. The outer catch reports that as session_unavailable.
                if(account.isEmpty()||!account.equals(accountId)||!NativeNotifications.validId(device)){
                    throw new SecurityException();
                }
                JSONObject local;
                synchronized(PushCoordinator.class){
                    // If the generation changed during the request, nothing is stored and no
                    // callback runs.
                    if(!current(value))return;
                    JSONObject previous=NativeStore.read(context);
                    // Stored identity is cleared when the server reports a different account or
                    // device than the one on file, so values from the old pairing are not merged
                    // into the new one.
                    if(!account.equals(previous.optString("account_id"))||!device.equals(previous.optString("device_id"))){
                        NativeStore.clearIdentity(context);
                    }
                    // The store is re-read after the possible clear, so local starts from what
                    // survived it.
                    local=NativeStore.read(context);
                    local.put("account_id",account);
                    local.put("device_id",device);
                    local.put("csrf",csrf);
                    local.put("configured",response.optBoolean("configured"));
                    // Keep the native bit as a conservative cache.
                    local.put("enabled",response.optBoolean("enabled")
                        &&!local.optBoolean("push_opt_out")
                        &&NativeNotifications.granted(context));
                    JSONObject firebase=response.optJSONObject("firebase");
                    // Without a firebase block in the response, the previously stored one stays.
                    if(firebase!=null)local.put("firebase",firebase);
                    NativeStore.write(context,local);
                }
                // The caller sees the combined flag, not the server's raw one. For example, server
                // enabled true with push_opt_out true gives false.
                response.put("enabled",local.optBoolean("enabled"));
                if(!current(value))return;
                // Because of the short-circuit, initialize runs only when the server says push is
                // configured.
                if(!response.optBoolean("configured")
                        ||!initialize(context,response.optJSONObject("firebase"))){
                    response.put("reason","push_not_configured");
                    publish(value,account,callback,response);
                    return;
                }
                // When the user has opted out, the unregister call is best-effort: failures are
                // ignored and the callback still reports enabled false.
                if(local.optBoolean("push_opt_out")){
                    try{
                        if(current(value)){
                            NativeApi.request(context,NativeApi.PUSH,"DELETE",identityBody(account),csrf);
                        }
                    }catch(Exception ignored){
                    }
                    response.put("enabled",false);
                    response.put("reason","notifications_disabled");
                    publish(value,account,callback,response);
                    return;
                }
                if(!NativeNotifications.granted(context)){
                    response.put("enabled",false);
                    response.put("reason","notification_permission_required");
                    publish(value,account,callback,response);
                    return;
                }
                // Task listeners added without an executor run on the main thread, which is why
                // the POST is moved back to the IO executor below.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task->{
                    if(!current(value))return;
                    if(!task.isSuccessful()){
                        publish(value,account,callback,result(false,"push_token_unavailable"));
                        return;
                    }
                    String token=task.getResult();
                    synchronized(PushCoordinator.class){
                        // The token is stored only if no newer generation has begun, and the check
                        // and the write happen under one lock.
                        if(!current(value))return;
                        NativeStore.put(context,"token",token);
                    }
                    CfcApplication.IO.execute(()->{
                        try{
                            publish(value,account,callback,register(context,token,value,account));
                        }catch(Exception ignored){
                            publish(value,account,callback,result(false,"registration_failed"));
                        }
                    });
                });
            }catch(Exception ignored){
                publish(value,accountId,callback,result(false,"session_unavailable"));
            }
        });
    }

    /**
     * Before the POST, this checks that the generation is current, a stored account exists and
     * equals the expected one, the user has not opted out, and permission is granted; any failure
     * throws. After the POST, the generation and the server's account and device are checked
     * against the store under the lock before enabled is written.
     */
    private static JSONObject register(Context context, String token, long value, String account) throws Exception{
        if(!current(value))throw new SecurityException();
        JSONObject local=NativeStore.read(context);
        if(local.optString("account_id").isEmpty()||local.optBoolean("push_opt_out")||!NativeNotifications.granted(context)){
            throw new SecurityException();
        }
        if(!account.equals(local.optString("account_id")))throw new SecurityException();
        JSONObject request=identityBody(account);
        request.put("token",token);
        // This uses the CSRF token that configure stored.
        JSONObject response=NativeApi.request(context,NativeApi.PUSH,"POST",request,local.optString("csrf"));
        synchronized(PushCoordinator.class){
            if(!current(value)
                    ||!NativeStore.matches(context,response.optString("account_id"),response.optString("device_id"))){
                throw new SecurityException();
            }
            NativeStore.put(context,"enabled",response.optBoolean("enabled"));
        }
        return response;
    }

    static void registerSaved(Context context, String token){
        // No new generation is started, so an incoming token does not cancel a configure in
        // flight, but any later begin still invalidates this registration. With no stored account,
        // register throws and the error is swallowed. The network request runs on the caller's
        // thread.
        long value=current();
        String account=NativeStore.read(context).optString("account_id");
        try{
            register(context,token,value,account);
        }catch(Exception ignored){
        }
    }

    /**
     * Starting the generation, taking the snapshot and clearing identity happen in one lock, so no
     * older publish or identity write can slip in between. The snapshot keeps the account and CSRF
     * token needed for the DELETE.
     */
    static void logout(Context context){
        JSONObject local;
        long value;
        synchronized(PushCoordinator.class){
            value=begin();
            local=NativeStore.read(context);
            NativeStore.clearIdentity(context);
        }
        CfcApplication.IO.execute(()->{
            try{
                // The DELETE is skipped if another generation started since logout. Failures are
                // ignored, and there is no callback.
                if(current(value)){
                    NativeApi.request(context,NativeApi.PUSH,"DELETE",identityBody(local.optString("account_id")),local.optString("csrf"));
                }
            }catch(Exception ignored){
            }
        });
    }

    /**
     * The opt-out and the disabled flag are stored before any network call, so configure and
     * register refuse from then on even if the DELETE fails. In that case the callback gets
     * disable_deferred.
     */
    static void disable(Context context, Consumer<JSONObject> callback){
        long value;
        JSONObject local;
        synchronized(PushCoordinator.class){
            value=begin();
            local=NativeStore.read(context);
            NativeStore.put(context,"push_opt_out",true);
            NativeStore.put(context,"enabled",false);
            // Cancellation is part of the disable transition.
            NativeNotifications.cancelInbox(context);
        }
        String account=local.optString("account_id");
        CfcApplication.IO.execute(()->{
            try{
                if(!current(value))return;
                publish(value,account,callback,NativeApi.request(context,NativeApi.PUSH,"DELETE",identityBody(account),local.optString("csrf")));
            }catch(Exception ignored){
                publish(value,account,callback,result(false,"disable_deferred"));
            }
        });
    }

    /**
     * This builds the small {enabled, reason} result used for local outcomes; publish later adds
     * accountId to it.
     */
    static JSONObject result(boolean enabled, String reason){
        JSONObject object=new JSONObject();
        try{
            object.put("enabled",enabled);
            object.put("reason",reason);
        }catch(Exception ignored){
        }
        return object;
    }
}
