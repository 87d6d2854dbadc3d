/*
 * Caller settings, each nullable and writable; FileConfigurationProvider keeps them in a file.
 */
package tech.solnovia.sdk

interface ConfigurationProvider {
    var client: String?
    var userId: String?
    var gameUrl: String?
    var customData: String?
    var clientBrand: String?
}
