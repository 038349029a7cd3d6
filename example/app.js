// What an app writes: set the module's flags, listen for pushes, get the device token, then enable push.
var CloudPush = require('ti.cloudpush');
CloudPush.showTrayNotification = true;
CloudPush.showTrayNotificationsWhenFocused = true;
CloudPush.focusAppOnPush = false;

CloudPush.addEventListener('callback', function (e) {
    console.log('Push received: ' + e.payload);
});

CloudPush.retrieveDeviceToken({
    success: function (e) {
        console.log('Device token: ' + e.deviceToken);
        CloudPush.enabled = true;
    },
    error: function (e) {
        console.log('Device token failed: ' + e.error);
    }
});
