package ru.selrotor.sync;

/**
 * Сущность, описывающая множество методов HTTP запроса.
 * 
 */
public interface SPMethod {

    /**
     * Строка, содержащая метод POST.
     */
    static String POST = "POST";

    /**
     * Строка, содержащая метод GET.
     */
    static String GET = "GET";
}
