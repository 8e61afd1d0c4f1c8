package tech.solnovia.sdk

/**
 * The message is fixed and no cause is attached.
 */
class UserIdNotSpecifiedException : XpointSdkException("User id should be specified")
