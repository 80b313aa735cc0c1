package co.tortatec.blackfriday.api

/**
 * Binds the generic object response wrapper to a User payload.
 */
class UserResponse : BFObjectResponse<User>()
