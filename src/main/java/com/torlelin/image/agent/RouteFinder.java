/*
 * Adds nothing to Finder; AgentRouter sets it as its finder class.
 */
package com.torlelin.image.agent;

import org.restlet.resource.Finder;

public class RouteFinder extends Finder {
}
