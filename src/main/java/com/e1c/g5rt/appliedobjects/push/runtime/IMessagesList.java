/*
 * Localized message catalogue for push-notification sending. Each method returns a Russian text
 * annotated with @RuString, with the method arguments filling the {0} and {1} placeholders in
 * order. Callers reach the methods through the shared Messages instance.
 */
package com.e1c.g5rt.appliedobjects.push.runtime;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

@Localizable
public interface IMessagesList {

	/**
	 * Single shared instance built by LocalizableFactory from this interface; callers write
	 * IMessagesList.Messages.method(args) rather than implementing the interface.
	 */
	public IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);
	
	@RuString("Уведомление превысило максимальные размеры.")
	String body_size_error();
	
	@RuString("Уведомление не содержит текста.")
	String body_text_error();
	
	@RuString("Не указаны получатели уведомления.")
	String subscriber_id_error();
	
	@RuString("Не переданы данные для авторизации в сервисе отправки уведомлений.")
	String bad_authentication_error();
	
	@RuString("Отправка сообщения {0} через FCM завершилась ошибкой: {1}")
	String fcm_send_error(int messageId, String error);
	
	@RuString("идентификатор получателя должен быть заменен на {0}")
	String fcm_send_registration(String newRecipientId);
	
	@RuString("ключ отправителя не подходит для получателя")
	String fcm_send_mismatchsenderID();
	
	@RuString("недоступен сервис отправки уведомлений")
	String fcm_send_unavailable();
	
	@RuString("Отправка сообщения {0} через APNS завершилась ошибкой: {1}")
	String apns_send_error(int messageId, String error);
	
	/**
	 * The five e1csender_ methods are picked by the sender from the service's reason key, and each
	 * receives the service's details text as {0}.
	 */
	@RuString("В обращении к сервису использован неправильный идентификатор отправителя : {0}")
	String e1csender_SERVICE_SENDER(String senderId);
	
	@RuString("В уведомлении использовано незарегистрированное в сервисе мобильное приложение : {0}")
	String e1csender_SERVICE_RECIPIENT(String applicationId);
	
	@RuString("Недостаточно прав для вызова метода : {0}")
	String e1csender_SERVICE_RIGHT(String methodName);
	
	@RuString("Незарегистрированный идентификатор устройства : {0}")
	String e1csender_SERVICE_TOKENS(String deviceId);
	
	@RuString("Ошибка сервиса : {0}")
	String e1csender_SERVICE_ERROR(String message);
}
