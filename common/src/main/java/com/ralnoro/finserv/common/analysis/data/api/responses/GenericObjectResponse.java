package com.ralnoro.finserv.common.analysis.data.api.responses;

/**
 * An arbitrarily typed response object.
 * @param <T> the type of item this response will contain
 */
public class GenericObjectResponse<T> extends Response
{
    private final T t;

    public GenericObjectResponse(T t)
    {
        this.t = t;
    }

    public T getResult() {
        return t;
    }
}
