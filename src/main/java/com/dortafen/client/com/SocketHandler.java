package com.dortafen.client.com;

/**
 * The type of App.socketHandler. Nothing in the app opens a shared socket through it.
 */
public class SocketHandler {
}
