// Stand-in for the phantom plug-in framework's IService: a host service reached by method name.
package com.solnorix.phantom.communication;

public interface IService {

    Object call(String method, Object... args);
}
