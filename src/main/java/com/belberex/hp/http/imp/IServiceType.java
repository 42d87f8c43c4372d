/*
 * Declares an empty interface that requires no methods of implementers.
 */
package com.belberex.hp.http.imp;

public interface IServiceType {
}
