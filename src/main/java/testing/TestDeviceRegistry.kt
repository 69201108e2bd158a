/*
 * Returns one shared, live set, so adding or clearing through testDeviceIds changes the registry
 * itself.
 */
package testing

/**
 * The hashed ids of the devices registered for testing.
 */
internal class TestDeviceRegistry {
    private val deviceIds = mutableSetOf<String>()

    fun testDeviceIds(): MutableSet<String> = deviceIds

    companion object {
        val instance = TestDeviceRegistry()
    }
}
