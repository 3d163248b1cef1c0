// Stand-in for the web-bridge runtime, which can't be had here (see README): the plugins' base class.
package com.getcapacitor;

public class Plugin {
}
