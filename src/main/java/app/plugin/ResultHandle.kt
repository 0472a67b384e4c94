package app.plugin

import app.channel.ChannelResult

// The pending result of a method call.
public typealias ResultHandle = ChannelResult
