package com.torrelia.miaoji.http;

/**
 * A request class: its path relative to the host (no leading slash). Its non-static, non-null fields
 * are the request parameters (see {@link HttpRequest}).
 */
public interface RequestApi {

    String getPath();
}
