// Stand-in for the host platform: the cache of files offered for download. A saved file is a store row of
// bos_tempfile (id, url, name, size, content as Base64, timeout in seconds); its URL is the download address.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class TempFileCache {
    public String saveAsUrl(String name, InputStream in, int timeout) throws IOException {
        byte[] content = IOUtils.toByteArray(in);
        long id = Store.newId();
        String url = "tempfile/download.do?id=" + id;
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("id", id);
        values.put("url", url);
        values.put("name", name);
        values.put("size", content.length);
        values.put("content", Base64.getEncoder().encodeToString(content));
        values.put("timeout", timeout);
        Store.save("bos_tempfile", new DynamicObject(values));
        return url;
    }
}
