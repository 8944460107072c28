/*
 * Writes two entries into a request, the int id and the string value, under key names the caller
 * chooses.
 */
package unnamed;

public final class RequestHelper {

    /**
     * Puts the request id under idKey and value under key.
     */
    public static void putIds(int id, JsonResponse request, String idKey, String key, String value) {
        request.put(idKey, id);
        request.put(key, value);
    }
}
