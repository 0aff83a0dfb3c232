/*
 * Converts a successful NileResponse into a typed result, failing with IOException.
 */
package com.teltatra.nile.transformer;

import com.teltatra.nile.NileResponse;

import java.io.IOException;

/**
 * 将成功的响应转换为所需的结果类型
 *
 * @param <Result> 结果类型
 */
public interface NileTransformer<Result> {

  Result transform(NileResponse response) throws IOException;
}
