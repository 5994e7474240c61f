-- An app's use of the plugin: each of its functions, called as an app would.
local tune = require "plugin.tune"

tune.init("189698", "ec76ab9b1e8ab4b9cbd7db4f8df6cdd4")

tune.setDebugMode(true)
tune.setExistingUser(false)
tune.setPackageName("com.example.tuneapp")
tune.setShouldAutoCollectDeviceLocation(false)
tune.setUserId("user-42")

tune.setListener(function(event)
    print(event.name .. ": " .. event.message)
end)

tune.measureSession()

tune.setDeepLink("tuneapp://offers/spring")
tune.measureEvent("registration")

tune.measureEvent({
    name = "purchase",
    revenue = 2.98,
    currency = "USD",
    advertiserRefId = "order-1001",
    eventItems = {
        { name = "sword", unitPrice = 0.99, quantity = 2, revenue = 1.98, attribute1 = "steel" },
        { name = "shield", unitPrice = 1.00, quantity = 1, revenue = 1.00 },
    },
    receipt = "receipt-data",
    receiptSignature = "receipt-signature",
    level = 3,
    quantity = 3,
    rating = 4.5,
    date1 = os.time(),
    date2 = os.time() + 86400,
    attribute1 = "spring sale",
})

tune.checkForDeferredDeeplink(function(event)
    print(event.name .. ": " .. event.message)
end)
