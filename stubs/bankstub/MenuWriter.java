// The bank stand-in's menu writer: not part of the device program. It writes the menu in the byte layout that
// BaseScreen.readScreen, ListScreen/HistoryScreen/MenuScreen/FormScreen.loadFrom and MenuElement.readElement read,
// with the project's own unnamed.DataWriter. Its output is the bundled src/main/resources/menu.bin, and the bank
// stand-in sends the same bytes as a menu update (operation MENU).
// Run: java -cp <classes> bankstub.MenuWriter [file], default src/main/resources/menu.bin.
//
// Screens (key: what it is for)
//   ROOT: root list (Back asks to exit). _MAIN: payee lists (searched by FOUNDPAYS, used by FAV.ADD).
//   OP: mobile operators list (locator category "Мобильная связь"). _ranges: phone number -> operator (manual pick
//     when the number is not in the bank's ranges). OP.MTS[MSK;SPB], OP.BEE[MSK]: operator payment forms (HTTP).
//   SHOP: shops list (locator category "Магазины и услуги"). SHOP.NET: payment over HTTP (id 11) with text fields,
//     check boxes, a choice and the card list. SHOP.TAX: tax payment with an INN field (10-digit check) and a card
//     expiry field (MMYY, not in the past). SHOP.SMS: payment by binary SMS (id 10). TAXI: payment whose city
//     choice is loaded from http://{_bankHost}/lists/cities.txt (_bankHost: JAD, the bank's host:port).
//   BAL.REQ: balance request over HTTP (icon served only by the bank). BAL.SMS: plain text SMS "BAL" (id 4).
//   FAV: favourites (type 5, key #). FAV.ADD: starts the favourites browse of _MAIN. FAVNAMEEXIST: replace a
//     favourite whose name is taken (cmd:SAVEFAV).
//   HIST: history (type 5, keys PAY, BALANCE). PAY, BALANCE: history entries opened from HIST (to favourites,
//     repeat). PAY-1, BALANCE-1, T: reply forms showing {1}, {2}.
//   SYS: type 5 list with no keys and no rows, holding screens only the code opens: _license, _license_1 (first
//     run), _checkPassword (idle log-off), _ranges2 (operator found), FOUND (search results), LOCV1-3 (locator
//     views), _locator_cat_step1/2, _locator_reg_step1/2 (locator levels: MOB, ELSE, MSK, SPB).
//   CARDS: card list screen (type 7 over card store "cards"); CARDS.EDIT: card editor (formType 3) of that store.
//   FOUNDPAYS: search in _MAIN (the field keeps the last search). LOCATOR: locator, by category (LOC.CAT) or by
//     region (LOC.REG).
//   SETT: settings list: 00_personalize (activation), 01_PIN (PIN change), 00_personalize_re (password reset),
//     SETT.MENUSETT.categories / .regions (locator filters), LANGCHANGE, SETT.MENU (menu update, by binary SMS
//     (id 10), so the bank sends the long reply in parts),
//     SETT.LOGOFF (log-off), _oferta (offer; ends the first run).
//   HELP: hyperlink (id 13), message (id 4 link to T), info (id 2), an image element.
package bankstub;

import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.DataWriter;

public class MenuWriter
{
    // TextField constraints and element/screen numbers of the menu layout
    static final int ANY = 0;
    static final int NUMERIC = 2;
    static final int PHONE = 3;
    // long digit strings (card, order numbers): a NUMERIC field must hold an int on the host, so these are
    // PHONENUMBER fields whose format "0" allows digits only
    static final int DIGITS = PHONE;
    static final int AMOUNT = 32;
    static final int PASSWORD = 0x10000;
    static final int POPUP = 4;
    static final int EXCLUSIVE = 1;

    static final String HTTP = "{_url}";
    static final String AMOUNT_FORMAT = "PZ2" + range(1, 15000);

    public static void main(String[] args) throws IOException
    {
        String file = args.length > 0 ? args[0] : "src/main/resources/menu.bin";
        byte[] menu = build();
        FileOutputStream out = new FileOutputStream(file);
        out.write(menu);
        out.close();
        System.out.println(file + ": " + menu.length + " bytes");
    }

    public static byte[] build()
    {
        return list("ROOT", "MBank", "", cmds(new byte[][] {back("Выход")}), new byte[][] {
            list("_MAIN", "Платежи", "3", cmds(new byte[][] {back("Назад")}), new byte[][] {
                list("OP", "Мобильная связь", "", cmds(new byte[][] {back("Назад")}), new byte[][] {
                    ranges("_ranges", "Оплата по номеру", "", EXCLUSIVE),
                    operator("OP.MTS[MSK;SPB]", "МТС", "MTS"),
                    operator("OP.BEE[MSK]", "Билайн", "BEE"),
                }),
                list("SHOP", "Магазины и услуги", "", cmds(new byte[][] {back("Назад")}), new byte[][] {
                    form("SHOP.NET[MSK;SPB]", "Интернет-магазин", "", cmds(new byte[][] {
                        http("Оплатить", "Оплатить {amount} руб. по заказу {account}?", HTTP,
                                new String[] {"PAY", "SHOP", "{account}", "{amount}"}),
                        command(5, "В избранное"),
                        back("Назад"),
                    }), new byte[][] {
                        text("Оплата заказа с карты"),
                        field("Номер заказа", "account", DIGITS, 12, 4, "Номер заказа: от 4 цифр", "0"),
                        field("Сумма, руб.", "amount", AMOUNT, 10, 1, "Сумма от 1 до 15000 руб.", AMOUNT_FORMAT),
                        checks("Дополнительно", new String[][] {
                            {"Чек на e-mail", "true", ""},
                            {"Срочный платёж", "false", ""},
                        }),
                        choice("Назначение", "", "purpose", POPUP, new String[][] {
                            {"Товары", "goods", "goods"},
                            {"Услуги", "services", "services"},
                        }),
                        cardList("Карта", "card"),
                    }),
                    form("SHOP.SMS[SPB]", "Оплата по SMS", "", cmds(new byte[][] {
                        sms("Оплатить", "Оплатить {amount} руб. по заказу {account} через SMS?",
                                new String[] {"PAY", "SHOPSMS", "{account}", "{amount}"}),
                        command(5, "В избранное"),
                        back("Назад"),
                    }), new byte[][] {
                        field("Номер заказа", "account", DIGITS, 12, 4, "Номер заказа: от 4 цифр", "0"),
                        field("Сумма, руб.", "amount", AMOUNT, 10, 1, "Сумма от 1 до 15000 руб.", AMOUNT_FORMAT),
                        checks("Дополнительно", new String[][] {
                            {"Чек по SMS", "true", ""},
                        }),
                        choice("Назначение", "", "purpose", POPUP, new String[][] {
                            {"Товары", "goods", "goods"},
                            {"Услуги", "services", "services"},
                        }),
                        cardList("Карта", "card"),
                    }),
                    form("SHOP.TAX", "Налоги", "", cmds(new byte[][] {
                        http("Оплатить", "Оплатить налог {amount} руб.?", HTTP,
                                new String[] {"PAY", "TAX", "{inn_checkINN10}", "{amount}"}),
                        back("Назад"),
                    }), new byte[][] {
                        field("ИНН", "inn_checkINN10", DIGITS, 10, 10, "ИНН: 10 цифр", "0"),
                        field("Срок действия карты (ММГГ)", "card_expdate", DIGITS, 4, 4, "Срок действия: ММГГ", "0ММГГ"),
                        field("Сумма, руб.", "amount", AMOUNT, 10, 1, "Сумма от 1 до 15000 руб.", AMOUNT_FORMAT),
                    }),
                    form("TAXI[MSK]", "Такси", "", cmds(new byte[][] {
                        http("Оплатить", "Оплатить такси {amount} руб.?", HTTP,
                                new String[] {"PAY", "TAXI", "{city}", "{amount}"}),
                        command(5, "В избранное"),
                        back("Назад"),
                    }), new byte[][] {
                        choice("Город", "http://{_bankHost}/lists/cities.txt", "city", POPUP, new String[][] {
                            {"Москва", "1", "1"},
                        }),
                        field("Сумма, руб.", "amount", AMOUNT, 10, 1, "Сумма от 1 до 15000 руб.", AMOUNT_FORMAT),
                    }),
                }),
            }),
            form("BAL.REQ", "Баланс", "bankicon", cmds(new byte[][] {
                http("Запросить", "Запросить баланс?", HTTP, new String[] {"BALANCE"}),
            }), new byte[0][]),
            form("BAL.SMS", "Баланс по SMS", "", cmds(new byte[][] {
                plain("Запросить", "BAL", "Отправить SMS-запрос баланса?", ""),
            }), new byte[0][]),
            history("FAV", "Избранное", "Избранное пусто", historyCmds(), new byte[][] {
                form("FAV.ADD", "Добавить в избранное", "", cmds(new byte[][] {
                    http("Добавить", "cmd:ARC.ADDFAV", "list:_MAIN", new String[0]),
                }), new byte[0][]),
                form("FAVNAMEEXIST", "Имя занято", "", cmds(new byte[][] {
                    http("Заменить", "", "cmd:SAVEFAV", new String[0]),
                    back("Назад"),
                }), new byte[][] {
                    text("В избранном уже есть платёж с таким названием. Заменить его?"),
                }),
            }, new String[] {"#"}),
            history("HIST", "История", "История пуста", historyCmds(), new byte[][] {
                form("PAY", "Платёж", "", cmds(new byte[][] {
                    http("В избранное", "", "cmd:ARC.ADDFAV", new String[0]),
                    http("Повторить", "", "cmd:ARC.REPLAY", new String[0]),
                    back("Назад"),
                }), new byte[][] {
                    text("Оплачено: {1} руб."),
                    text("Остаток: {2} руб."),
                }),
                form("BALANCE", "Баланс", "", cmds(new byte[][] {back("Назад")}), new byte[][] {
                    text("Баланс: {1} руб."),
                }),
                form("PAY-1", "Платёж выполнен", "", cmds(new byte[][] {command(7, "OK")}), new byte[][] {
                    text("Оплачено: {1} руб."),
                    text("Остаток: {2} руб."),
                }),
                form("BALANCE-1", "Баланс", "", cmds(new byte[][] {command(7, "OK")}), new byte[][] {
                    text("Баланс: {1} руб."),
                }),
                form("T", "Сообщение", "", cmds(new byte[][] {command(7, "OK")}), new byte[][] {
                    text("{1}"),
                }),
                history("SYS", "Служебные", "", cmds(new byte[0][]), new byte[][] {
                    form("_license", "Лицензия", "", cmds(new byte[][] {command(1, "Принимаю")}), new byte[][] {
                        text("Лицензионное соглашение. Программа предоставляется банком своим клиентам."),
                    }),
                    form("_license_1", "Условия", "", cmds(new byte[][] {command(1, "Принимаю")}), new byte[][] {
                        text("Условия обслуживания. Далее активируйте приложение по вашей карте."),
                    }),
                    form("_checkPassword", "Вход", "", cmds(new byte[][] {
                        http("Войти", "", HTTP, new String[] {"CHECKPSW", "{password}"}),
                    }), new byte[][] {
                        text("Сеанс завершён. Введите пароль."),
                        field("Пароль", "password", PASSWORD, 20, 1, "", ""),
                    }),
                    ranges("_ranges2", "Оплата по номеру", "hashtable:_operators", POPUP),
                    list("FOUND", "Найдено", "", cmds(new byte[][] {back("Назад")}), new byte[0][]),
                    list("LOCV1", "Выбор", "", cmds(new byte[][] {back("Назад")}), new byte[0][]),
                    list("LOCV2", "Уточните", "", cmds(new byte[][] {back("Назад")}), new byte[0][]),
                    list("LOCV3", "Получатели", "", cmds(new byte[][] {back("Назад")}), new byte[0][]),
                    list("_locator_cat_step1", "Категории", "", cmds(new byte[][] {back("Назад")}), categories("LOCV2")),
                    list("_locator_cat_step2", "Категории", "", cmds(new byte[][] {back("Назад")}), categories("LOCV3")),
                    list("_locator_reg_step1", "Регионы", "", cmds(new byte[][] {back("Назад")}), regions("LOCV2")),
                    list("_locator_reg_step2", "Регионы", "", cmds(new byte[][] {back("Назад")}), regions("LOCV3")),
                }, new String[0]),
            }, new String[] {"PAY", "BALANCE"}),
            cards("CARDS", "Мои карты", "card", cmds(new byte[][] {back("Назад")}), new byte[][] {
                editor("CARDS.EDIT", "Изменить", "Карта", cmds(new byte[][] {
                    command(5, "Сохранить"),
                    delete("Удалить", "Удалить карту?"),
                    back("Назад"),
                }), new byte[][] {
                    cardList("Карта", "card"),
                    field("Название", "name", ANY, 20, 1, "Введите название карты", ""),
                    field("Номер карты", "id", DIGITS, 19, 16, "Номер карты: 16-19 цифр", "CL"),
                }, "Карт пока нет. Введите название и номер карты.", " - "),
            }, "Карт пока нет. Карта добавляется при первой оплате.", "cards"),
            form("FOUNDPAYS", "Поиск", "", cmds(new byte[][] {
                http("Найти", "cmd:PAYS.SEARCH", "list:FOUND", new String[] {"{search}"}),
                back("Назад"),
            }), new byte[][] {
                field("Название получателя", "search", ANY, 30, 0, "", "", "_lastSearch"),
            }),
            list("LOCATOR", "Поиск по категориям", "", cmds(new byte[][] {back("Назад")}), new byte[][] {
                locator("LOC.CAT", "По категории", "", "reg", "LOCV1"),
                locator("LOC.REG", "По региону", "", "cat", "LOCV1"),
            }),
            list("SETT", "Настройки", "", cmds(new byte[][] {back("Назад")}), new byte[][] {
                personalize("00_personalize", "Активация", "Активировать", "Активировать приложение?"),
                form("01_PIN", "Смена PIN", "", cmds(new byte[][] {
                    // a {..} param makes the submit check every field (simple PIN, confirmation); a PIN change
                    // sends a PinChangePacket, not these params
                    http("Сменить", "Сменить PIN?", HTTP, new String[] {"PIN", "{_newpinu}"}),
                    back("Назад"),
                }), new byte[][] {
                    field("Текущий PIN", "_pinu", PASSWORD, 16, 4, "PIN: от 4 символов", ""),
                    field("Новый PIN", "_newpinu", PASSWORD, 16, 4, "PIN: от 4 символов", ""),
                    field("Новый PIN ещё раз", "_newpinu_confirm", PASSWORD, 16, 4, "PIN: от 4 символов", ""),
                }),
                personalize("00_personalize_re", "Сброс пароля", "Сбросить", "Сбросить пароль?"),
                form("SETT.MENUSETT.categories", "Категории", "", cmds(new byte[][] {
                    command(7, "Сохранить"),
                    back("Назад"),
                }), new byte[][] {
                    checks("Показывать категории", new String[][] {
                        {"Мобильная связь", "false", "hashtable;_locator_sett_cat;MOB"},
                        {"Магазины и услуги", "false", "hashtable;_locator_sett_cat;ELSE"},
                    }),
                }),
                form("SETT.MENUSETT.regions", "Регионы", "", cmds(new byte[][] {
                    command(7, "Сохранить"),
                    back("Назад"),
                }), new byte[][] {
                    checks("Показывать регионы", new String[][] {
                        {"Москва", "false", "hashtable;_locator_sett_reg;MSK"},
                        {"Санкт-Петербург", "false", "hashtable;_locator_sett_reg;SPB"},
                    }),
                }),
                form("LANGCHANGE", "Язык", "", cmds(new byte[][] {
                    command(7, "Сохранить"),
                    back("Назад"),
                }), new byte[][] {
                    choice("Язык", "_locale", "lang", EXCLUSIVE, new String[][] {
                        {"Русский", "ru", "ru"},
                        {"English", "en", "en"},
                    }),
                }),
                form("SETT.MENU", "Обновить меню", "", cmds(new byte[][] {
                    sms("Обновить", "Запросить новое меню?", new String[] {"MENU"}),
                }), new byte[0][]),
                form("SETT.LOGOFF", "Завершить сеанс", "", cmds(new byte[][] {
                    http("Завершить", "Завершить сеанс?", HTTP, new String[] {"LOGOFF"}),
                }), new byte[0][]),
                form("_oferta", "Оферта", "", cmds(new byte[][] {
                    command(1, "Принимаю"),
                    back("Назад"),
                }), new byte[][] {
                    text("Договор-оферта на обслуживание в мобильном банке."),
                }),
            }),
            form("HELP", "Справка", "", cmds(new byte[][] {
                link("Сайт банка", "http://{_bankHost}/", "Открыть сайт банка?", ""),
                plain("Сообщение", "Спасибо, что вы с нами!", "form:T", ""),
                info("Инфо", "MBank: мобильный банк. Поддержка: 8080."),
                back("Назад"),
            }), new byte[][] {
                image("card"),
                text("Мобильный банк MBank: платежи, баланс, избранное и история."),
            }),
        });
    }

    // ---- screens of this menu built the same way more than once ----

    /** A mobile operator's payment form: the phone field is the one _ranges fills (position == size == 10). */
    private static byte[] operator(String name, String title, String payee)
    {
        return form(name, title, "", cmds(new byte[][] {
            http("Оплатить", "Оплатить {amount} руб. за телефон {phone}?", HTTP,
                    new String[] {"PAY", payee, "{phone}", "{amount}"}),
            command(5, "В избранное"),
            back("Назад"),
        }), new byte[][] {
            field("Номер телефона (10 цифр)", "phone", PHONE, 10, 10, "Введите 10 цифр номера", "0"),
            field("Сумма, руб.", "amount", AMOUNT, 10, 1, "Сумма от 1 до 15000 руб.", AMOUNT_FORMAT),
        });
    }

    /** _ranges (manual operator choice) and _ranges2 (the found operator): phone, operator, then the operator form. */
    private static byte[] ranges(String name, String title, String choiceTitle, int choiceType)
    {
        return form(name, title, "", cmds(new byte[][] {
            http("Далее", "", "cmd:GOTOFORMSETPHONE", new String[] {"{op}", "{phone}"}),
            back("Назад"),
        }), new byte[][] {
            field("Номер телефона (10 цифр)", "phone", PHONE, 10, 10, "Введите 10 цифр номера", "0"),
            choice("Оператор", choiceTitle, "op", choiceType, new String[][] {
                {"МТС", "OP.MTS", "OP.MTS"},
                {"Билайн", "OP.BEE", "OP.BEE"},
            }),
        });
    }

    /** 00_personalize / 00_personalize_re: card number and card PIN; the PIN goes as a PIN block ({_cryptoPan}). */
    private static byte[] personalize(String name, String title, String button, String confirm)
    {
        return form(name, title, "", cmds(new byte[][] {
            http(button, confirm, HTTP, new String[] {"PERS", "{pan}", "{_cryptoPan}"}),
            back("Назад"),
        }), new byte[][] {
            text("Введите номер карты и PIN-код карты."),
            field("Номер карты", "pan", DIGITS, 19, 16, "Неверный номер карты", "CL"),
            field("PIN-код карты", "pin2", NUMERIC | PASSWORD, 4, 4, "PIN-код: 4 цифры", "0"),
        });
    }

    /** An empty locator form: it runs at once and shows the next level (or the payees) in list view. */
    private static byte[] locator(String name, String title, String input, String level, String view)
    {
        return form(name, title, "", cmds(new byte[][] {
            http("Выбрать", "cmd:PAYS.LOCATOR", "list:" + view, new String[] {input, level}),
        }), new byte[0][]);
    }

    /** Locator categories: the input is the title of the payee list; the names are those of _locator_sett_cat. */
    private static byte[][] categories(String view)
    {
        return new byte[][] {
            locator("MOB", "Мобильная связь", "Мобильная связь", "cat", view),
            locator("ELSE", "Магазины и услуги", "Магазины и услуги", "cat", view),
        };
    }

    /** Locator regions: the input is found in the [..] suffix of the payee forms' names (_locator_sett_reg). */
    private static byte[][] regions(String view)
    {
        return new byte[][] {
            locator("MSK", "Москва", "MSK", "reg", view),
            locator("SPB", "Санкт-Петербург", "SPB", "reg", view),
        };
    }

    private static byte[] historyCmds()
    {
        return cmds(new byte[][] {
            command(1, "Открыть"),
            delete("Удалить", ""),
            back("Назад"),
        });
    }

    // ---- screens ----

    /** Every screen's header: title, icon key (as bytes), text (form title), list name, name, help text. */
    private static void base(DataWriter w, String title, String icon, String text, String name)
    {
        w.writeString(title);
        w.writeByteArray(DataWriter.encodeString(icon));
        w.writeString(text);
        w.writeString(title);
        w.writeString(name);
        w.writeString("");
    }

    /** Type 2: a list of screens. */
    private static byte[] list(String name, String title, String icon, byte[] cmds, byte[][] children)
    {
        DataWriter w = new DataWriter();
        w.writeVarInt(2);
        w.writeVarInt(0);
        base(w, title, icon, "", name);
        w.writeBytes(cmds);
        all(w, children);
        return w.toByteArray();
    }

    /** Type 5: history entries whose operation key is one of keys; the children are read but not listed. */
    private static byte[] history(String name, String title, String empty, byte[] cmds, byte[][] children, String[] keys)
    {
        DataWriter w = new DataWriter();
        w.writeVarInt(5);
        base(w, title, "", "", name);
        w.writeBytes(cmds);
        all(w, children);
        w.writeString(empty);
        w.writeVarInt(keys.length);
        for (int i = 0; i < keys.length; i++)
        {
            w.writeString(keys[i]);
        }
        return w.toByteArray();
    }

    /** Type 7: the cards of a card store; each child is a command on the selected card. */
    private static byte[] cards(String name, String title, String icon, byte[] cmds, byte[][] children,
            String empty, String store)
    {
        DataWriter w = new DataWriter();
        w.writeVarInt(7);
        w.writeVarInt(0);
        base(w, title, icon, "", name);
        w.writeBytes(cmds);
        all(w, children);
        w.writeString(empty);
        w.writeString(store);
        return w.toByteArray();
    }

    /** Type 1: a form. */
    private static byte[] form(String name, String title, String icon, byte[] cmds, byte[][] elements)
    {
        DataWriter w = new DataWriter();
        w.writeVarInt(1);
        base(w, title, icon, title, name);
        w.writeBytes(cmds);
        all(w, elements);
        return w.toByteArray();
    }

    /** Type 3: a card editor; confirm is shown when the store is empty, order separates the card's parts. */
    private static byte[] editor(String name, String title, String text, byte[] cmds, byte[][] elements,
            String confirm, String order)
    {
        DataWriter w = new DataWriter();
        w.writeVarInt(3);
        base(w, title, "", text, name);
        w.writeBytes(cmds);
        all(w, elements);
        w.writeString(confirm);
        w.writeString(order);
        return w.toByteArray();
    }

    // ---- commands ----

    private static byte[] cmds(byte[][] commands)
    {
        DataWriter w = new DataWriter();
        all(w, commands);
        return w.toByteArray();
    }

    /** Id 0: back (finish path on forms; on the root, exit). */
    private static byte[] back(String title)
    {
        return command(0, title);
    }

    /** Ids 1, 3, 5, 7: a title only. */
    private static byte[] command(int id, String title)
    {
        DataWriter w = new DataWriter();
        w.writeVarInt(id);
        w.writeString(title);
        return w.toByteArray();
    }

    /** Id 2: info alert with the hint text. */
    private static byte[] info(String title, String hint)
    {
        DataWriter w = new DataWriter();
        w.writeVarInt(2);
        w.writeString(title);
        w.writeString(hint);
        return w.toByteArray();
    }

    /** Id 4: a plain request (text SMS of code), or a form:/list: link in prefix. */
    private static byte[] plain(String title, String code, String prefix, String suffix)
    {
        return fourStrings(4, title, code, prefix, suffix);
    }

    /** Id 13: hyperlink to url, confirmed with prefix. */
    private static byte[] link(String title, String url, String prefix, String suffix)
    {
        return fourStrings(13, title, url, prefix, suffix);
    }

    private static byte[] fourStrings(int id, String title, String codeOrUrl, String prefix, String suffix)
    {
        DataWriter w = new DataWriter();
        w.writeVarInt(id);
        w.writeString(title);
        w.writeString(codeOrUrl);
        w.writeString(prefix);
        w.writeString(suffix);
        return w.toByteArray();
    }

    /** Id 6: delete after confirming prefix. */
    private static byte[] delete(String title, String prefix)
    {
        DataWriter w = new DataWriter();
        w.writeVarInt(6);
        w.writeString(title);
        w.writeString(prefix);
        return w.toByteArray();
    }

    /** Id 10: request with params by binary SMS; prefix is the confirmation text. */
    private static byte[] sms(String title, String prefix, String[] params)
    {
        DataWriter w = new DataWriter();
        w.writeVarInt(10);
        w.writeString(title);
        w.writeString(prefix);
        strings(w, params);
        w.writeString("");
        return w.toByteArray();
    }

    /** Id 11: request with params over HTTP to template, or a list:/cmd:/form: action. */
    private static byte[] http(String title, String prefix, String template, String[] params)
    {
        DataWriter w = new DataWriter();
        w.writeVarInt(11);
        w.writeString(title);
        w.writeString(prefix);
        w.writeString(template);
        strings(w, params);
        w.writeString("");
        return w.toByteArray();
    }

    // ---- form elements ----

    /** Type 1: text; {1}, {2} show the values the form was given. */
    private static byte[] text(String label)
    {
        DataWriter w = new DataWriter();
        w.writeVarInt(1);
        w.writeString(label);
        return w.toByteArray();
    }

    /** Type 3: an image by icon key. */
    private static byte[] image(String icon)
    {
        DataWriter w = new DataWriter();
        w.writeVarInt(3);
        w.writeString(icon);
        return w.toByteArray();
    }

    /** Type 4: a text field whose value is {key}; max is its size, min its least length, error the message. */
    private static byte[] field(String label, String key, int type, int max, int min, String error, String format)
    {
        return field(label, key, type, max, min, error, format, "");
    }

    /** A text field whose last value is kept in setting help and shown the next time. */
    private static byte[] field(String label, String key, int type, int max, int min, String error, String format,
            String help)
    {
        DataWriter w = new DataWriter();
        w.writeVarInt(4);
        w.writeString(label);
        w.writeString("");
        w.writeVarInt(type);
        w.writeVarInt(max);
        w.writeVarInt(min);
        w.writeString(error);
        w.writeString(help);
        w.writeString(key);
        w.writeString("");
        w.writeString(format);
        return w.toByteArray();
    }

    /** Type 5: check boxes; each option is text, initial state ("true"), setting key. */
    private static byte[] checks(String label, String[][] options)
    {
        DataWriter w = new DataWriter();
        w.writeVarInt(5);
        w.writeString(label);
        options(w, options);
        return w.toByteArray();
    }

    /** Type 6: one choice of options (text, value, favourite value); title is a settings key, URL or table. */
    private static byte[] choice(String label, String title, String key, int type, String[][] options)
    {
        DataWriter w = new DataWriter();
        w.writeVarInt(6);
        w.writeString(label);
        w.writeString(title);
        w.writeString(key);
        w.writeVarInt(type);
        w.writeVarInt(0);
        options(w, options);
        return w.toByteArray();
    }

    /** Type 7: the cards of store "cards", with a "new card" row; {key:id1} is the card number. */
    private static byte[] cardList(String label, String key)
    {
        DataWriter w = new DataWriter();
        w.writeVarInt(7);
        w.writeString(label);
        w.writeString("");
        w.writeString(key);
        w.writeString("cards");
        w.writeString("Новая карта");
        w.writeString("");
        w.writeString("Нет карт");
        w.writeVarInt(POPUP);
        w.writeVarInt(0);
        return w.toByteArray();
    }

    // ---- parts ----

    private static void all(DataWriter w, byte[][] parts)
    {
        w.writeVarInt(parts.length);
        for (int i = 0; i < parts.length; i++)
        {
            w.writeBytes(parts[i]);
        }
    }

    private static void strings(DataWriter w, String[] s)
    {
        w.writeVarInt(s.length);
        for (int i = 0; i < s.length; i++)
        {
            w.writeString(s[i]);
        }
    }

    private static void options(DataWriter w, String[][] options)
    {
        w.writeVarInt(options.length);
        for (int i = 0; i < options.length; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                w.writeString(options[i][j]);
            }
        }
    }

    /** The "$" rule of a field format: kind 1, min, max, each byte as two letters from 'a', high nibble first. */
    private static String range(int min, int max)
    {
        DataWriter w = new DataWriter();
        w.writeByte((byte) 1);
        w.writeVarInt(min);
        w.writeVarInt(max);
        byte[] b = w.toByteArray();
        StringBuffer s = new StringBuffer("$");
        for (int i = 0; i < b.length; i++)
        {
            s.append((char) ('a' + ((b[i] >> 4) & 15)));
            s.append((char) ('a' + (b[i] & 15)));
        }
        return s.toString();
    }
}
