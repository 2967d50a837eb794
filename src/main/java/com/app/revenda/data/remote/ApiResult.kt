/*
 * Carries a call's outcome: the decoded data, an Error, or either one left null.
 */
package com.app.revenda.data.remote

class ApiResult<T> (var data: T?, var error: Error?)
