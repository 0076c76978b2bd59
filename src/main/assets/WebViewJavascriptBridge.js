;(function() {
	if (window.WebViewJavascriptBridge) {
		return;
	}
	var messagingIframe;
	var sendMessageQueue = [];
	var messageHandlers = {};
	var responseCallbacks = {};
	var uniqueId = 1;

	function registerHandler(handlerName, handler) {
		messageHandlers[handlerName] = handler;
	}

	function callHandler(handlerName, data, responseCallback) {
		if (arguments.length == 2 && typeof data == 'function') {
			responseCallback = data;
			data = null;
		}
		doSend({ handlerName: handlerName, data: data }, responseCallback);
	}

	function doSend(message, responseCallback) {
		if (responseCallback) {
			var callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();
			responseCallbacks[callbackId] = responseCallback;
			message.callbackId = callbackId;
		}
		sendMessageQueue.push(message);
		messagingIframe.src = 'wvjbscheme://__WVJB_QUEUE_MESSAGE__';
	}

	function _fetchQueue() {
		var messageQueueString = JSON.stringify(sendMessageQueue);
		sendMessageQueue = [];
		messagingIframe.src = 'wvjbscheme://return/_fetchQueue/' + encodeURIComponent(messageQueueString);
	}

	function _handleMessageFromJava(messageJSON) {
		var message = JSON.parse(messageJSON);
		var responseCallback;
		if (message.responseId) {
			responseCallback = responseCallbacks[message.responseId];
			if (responseCallback) {
				delete responseCallbacks[message.responseId];
				responseCallback(message.responseData);
			}
			return;
		}
		if (message.callbackId) {
			var callbackResponseId = message.callbackId;
			responseCallback = function(responseData) {
				doSend({ responseId: callbackResponseId, responseData: responseData });
			};
		}
		var handler = messageHandlers[message.handlerName];
		if (handler) {
			handler(message.data, responseCallback);
		}
	}

	window.WebViewJavascriptBridge = {
		registerHandler: registerHandler,
		callHandler: callHandler,
		_fetchQueue: _fetchQueue,
		_handleMessageFromJava: _handleMessageFromJava
	};

	messagingIframe = document.createElement('iframe');
	messagingIframe.style.display = 'none';
	document.documentElement.appendChild(messagingIframe);

	var callbacks = window.WVJBCallbacks;
	delete window.WVJBCallbacks;
	if (callbacks) {
		for (var i = 0; i < callbacks.length; i++) {
			callbacks[i](window.WebViewJavascriptBridge);
		}
	}
	var readyEvent = document.createEvent('Events');
	readyEvent.initEvent('WebViewJavascriptBridgeReady', false, false);
	readyEvent.bridge = window.WebViewJavascriptBridge;
	document.dispatchEvent(readyEvent);
})();
