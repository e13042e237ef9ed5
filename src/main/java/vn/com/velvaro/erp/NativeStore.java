/*
 * Keeps one JSON object of push state, encrypted with an AES-GCM key from Android Keystore, in a
 * single private preference string. Every accessor decodes the whole object, changes one entry and
 * re-encrypts it, while holding the class lock. Entries include the account/device binding,
 * per-room read marks, pending calls keyed by id, and recently ended calls. Ending a call or
 * clearing the identity calls back into NativeNotifications so posted notifications follow the
 * stored state.
 */
package vn.com.velvaro.erp;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class NativeStore {
  private static final String ALIAS = "cfc-erp-native-push-v1";

  private NativeStore() {}

  /**
   * Generates the key under ALIAS on first use; later calls load the same key.
   */
  private static SecretKey key() throws Exception {
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    if (keys.containsAlias(ALIAS)) return (SecretKey) keys.getKey(ALIAS, null);
    KeyGenerator generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(
        ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
    return generator.generateKey();
  }

  /**
   * The stored format is base64 IV, ":", then base64 ciphertext with its tag. A missing key,
   * malformed string, tag mismatch or bad JSON wipes the preferences and returns an empty object,
   * so callers always get a non-null object.
   */
  static synchronized JSONObject read(Context context) {
    String sealed = context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE)
        .getString("sealed", "");
    if (sealed.isEmpty()) return new JSONObject();
    try {
      String[] parts = sealed.split(":", 2);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(
          128, Base64.decode(parts[0], Base64.NO_WRAP)));
      return new JSONObject(new String(
          cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
    } catch (Exception exception) {
      context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE).edit().clear().commit();
      return new JSONObject();
    }
  }

  static synchronized void write(Context context, JSONObject value) {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is supplied, so the cipher makes a fresh random one each write, read back through
      // getIV. On failure the stored state is cleared instead of left stale.
      cipher.init(Cipher.ENCRYPT_MODE, key());
      String sealed = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
          + Base64.encodeToString(
              cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
      context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE)
          .edit().putString("sealed", sealed).commit();
    } catch (Exception exception) {
      context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE).edit().clear().commit();
    }
  }

  /**
   * A failed put is ignored, but the object is still written back.
   */
  static synchronized void put(Context context, String key, Object value) {
    JSONObject current = read(context);
    try {
      current.put(key, value);
    } catch (Exception ignored) {}
    write(context, current);
  }

  /**
   * Keeps only the "firebase" and "token" entries. The binding, read marks and calls are dropped,
   * and then every notification and call input is reset.
   */
  static synchronized void clearIdentity(Context context) {
    JSONObject old = read(context);
    JSONObject next = new JSONObject();
    try {
      if (old.has("firebase")) next.put("firebase", old.get("firebase"));
      if (old.has("token")) next.put("token", old.get("token"));
    } catch (Exception ignored) {}
    write(context, next);
    NativeNotifications.cancelAll(context);
  }

  /**
   * An empty account or device never matches.
   */
  static synchronized boolean matches(Context context, String account, String device) {
    JSONObject current = read(context);
    return !account.isEmpty() && !device.isEmpty()
        && account.equals(current.optString("account_id"))
        && device.equals(current.optString("device_id"));
  }

  /**
   * Returns 0 when the room has no read mark.
   */
  static synchronized long readThrough(Context context, String room) {
    return read(context).optJSONObject("read")
        == null ? 0 : read(context).optJSONObject("read").optLong(room, 0);
  }

  /**
   * Read marks only rise. Non-positive values are ignored, and a lower value keeps the stored one;
   * for example, stored 50 with value 40 stays 50.
   */
  static synchronized void markRead(Context context, String room, long value) {
    if (value <= 0) return;
    JSONObject current = read(context);
    JSONObject reads = current.optJSONObject("read");
    if (reads == null) reads = new JSONObject();
    try {
      reads.put(room, Math.max(value, reads.optLong(room, 0)));
      current.put("read", reads);
    } catch (Exception ignored) {}
    write(context, current);
  }

  /**
   * Replaces any call already stored under the same id.
   */
  static synchronized void rememberCall(Context context, String id, JSONObject call) {
    JSONObject current = read(context);
    JSONObject calls = current.optJSONObject("calls");
    if (calls == null) calls = new JSONObject();
    try {
      calls.put(id, call);
      current.put("calls", calls);
    } catch (Exception ignored) {}
    write(context, current);
  }

  static synchronized JSONObject call(Context context, String id) {
    JSONObject calls = read(context).optJSONObject("calls");
    return calls == null ? null : calls.optJSONObject(id);
  }

  /**
   * ended_calls maps a call id to an expiry in millis. A call counts as cancelled for 15 minutes
   * after it ends.
   */
  static synchronized boolean cancelled(Context context, String id) {
    JSONObject ended = read(context).optJSONObject("ended_calls");
    return ended != null && ended.optLong(id, 0) > System.currentTimeMillis();
  }

  /**
   * Removes the pending call, prunes ended entries whose expiry has passed, and records this id
   * for 15 minutes so late pushes for it are refused. It writes the store before cancelCall, which
   * recounts from the store.
   */
  static synchronized void endCall(Context context, String id) {
    if (!NativeNotifications.validId(id)) return;
    JSONObject current = read(context);
    JSONObject calls = current.optJSONObject("calls");
    JSONObject ended = current.optJSONObject("ended_calls");
    if (calls != null) calls.remove(id);
    if (ended == null) ended = new JSONObject();
    try {
      for (Iterator<String> iterator = ended.keys(); iterator.hasNext();)
        if (ended.optLong(iterator.next(), 0) < System.currentTimeMillis()) iterator.remove();
      ended.put(id, System.currentTimeMillis() + 15 * 60_000);
      current.put("ended_calls", ended);
    } catch (Exception ignored) {}
    write(context, current);
    NativeNotifications.cancelCall(context, id);
  }
}
