-- Base de dados do aplicativo (assets/relatorioCCB.db), gerada na montagem com:
--   sqlite3 relatorioCCB.db < relatorioCCB.sql
-- Amostra: Brasil (SP, PR, MG) e Paraguai (Alto Paraná, Distrito Capital).
-- Toda igreja tem ao menos um id de origem (_id_canticos, _id_ondecongregar ou _id_ccbhinos);
-- _id_ccbapps vazio: igreja ainda não registrada na nuvem.
-- A ordem das colunas importa: cidades é lida por índice (0=_id, 1=_estado_id, 2=_nome)
-- e "select * from congregacoes" também (_cidade_id é a coluna 4).
-- Booleanos em texto 't'/'f'; precision: 1 alta, 2 média, 3 baixa (precisão da rota).

PRAGMA foreign_keys = OFF;
BEGIN TRANSACTION;

CREATE TABLE paises (
    _id INTEGER PRIMARY KEY,
    _nome TEXT NOT NULL
);

CREATE TABLE estados (
    _id INTEGER PRIMARY KEY,
    _nome TEXT NOT NULL,
    _pais_id INTEGER NOT NULL REFERENCES paises(_id)
);

CREATE TABLE cidades (
    _id INTEGER PRIMARY KEY,
    _estado_id INTEGER NOT NULL REFERENCES estados(_id),
    _nome TEXT NOT NULL
);

CREATE TABLE congregacoes (
    _id INTEGER PRIMARY KEY,
    _bairro TEXT NOT NULL,
    _endereco TEXT,
    _numero TEXT,
    _cidade_id INTEGER NOT NULL REFERENCES cidades(_id),
    _complemento TEXT,
    _cep TEXT,
    _caixa_postal TEXT,
    _telefone TEXT,
    _cultos TEXT,
    _rjm TEXT,
    _ensaio TEXT,
    _anciao TEXT,
    _diacono TEXT,
    _cooperador TEXT,
    _cooperadorJm TEXT,
    _encarregado TEXT,
    _regional TEXT,
    _central TEXT DEFAULT 'f',
    _tsda TEXT DEFAULT 'f',
    _parking TEXT DEFAULT 'f',
    _propriedades INTEGER DEFAULT 5,
    _situation INTEGER DEFAULT 1,
    _locality INTEGER DEFAULT 1,
    _atualizacao TEXT,
    _visitada TEXT DEFAULT 'f',
    _visit_date TEXT,
    _id_ccbapps INTEGER,
    _id_canticos INTEGER,
    _id_ondecongregar TEXT,
    _id_ccbhinos INTEGER,
    latitude REAL,
    longitude REAL,
    precision INTEGER DEFAULT 1
);

CREATE INDEX idx_estados_pais ON estados(_pais_id);
CREATE INDEX idx_cidades_estado ON cidades(_estado_id);
CREATE INDEX idx_congregacoes_cidade ON congregacoes(_cidade_id);
CREATE INDEX idx_congregacoes_ccbapps ON congregacoes(_id_ccbapps);

INSERT INTO paises (_id, _nome) VALUES
    (1, 'Brasil'),
    (2, 'Paraguai');

INSERT INTO estados (_id, _nome, _pais_id) VALUES
    (1, 'São Paulo', 1),
    (2, 'Paraná', 1),
    (3, 'Minas Gerais', 1),
    (4, 'Alto Paraná', 2),
    (5, 'Distrito Capital', 2);

INSERT INTO cidades (_id, _estado_id, _nome) VALUES
    (1, 1, 'São Paulo'),
    (2, 1, 'Campinas'),
    (3, 1, 'Guarulhos'),
    (4, 2, 'Curitiba'),
    (5, 2, 'Londrina'),
    (6, 2, 'Foz do Iguaçu'),
    (7, 3, 'Belo Horizonte'),
    (8, 3, 'Uberlândia'),
    (9, 4, 'Ciudad del Este'),
    (10, 5, 'Asunción');

INSERT INTO congregacoes (_id, _bairro, _endereco, _numero, _cidade_id, _complemento, _cep, _caixa_postal, _telefone,
    _cultos, _rjm, _ensaio, _anciao, _diacono, _cooperador, _cooperadorJm, _encarregado, _regional,
    _central, _tsda, _parking, _propriedades, _situation, _locality, _atualizacao, _visitada, _visit_date,
    _id_ccbapps, _id_canticos, _id_ondecongregar, _id_ccbhinos, latitude, longitude, precision) VALUES
-- São Paulo (1)
    (1, 'Brás', 'Rua Visconde de Parnaíba', '1616', 1, '', '03045-001', '', '(11) 2799-0000',
     'DM 9:00 DN 18:30 2N 3N 4N 5N 6N 19:30 SN 19:00', 'DM 10:00', '1º Sábado 15:00', 'Antônio Carlos Ferreira', 'José Roberto Lima', 'Paulo Henrique Souza', 'Marcos Vinícius Prado', 'Carlos Alberto Nunes', 'Sérgio Luiz Martins',
     't', 't', 't', 1, 1, 1, '2023-05-10', 'f', NULL, 101, 11, 'ocg-1001', 501, -23.5439, -46.6164, 1),
    (2, 'Vila Maria', 'Rua Araritaguaba', '820', 1, '', '02122-000', '', '(11) 2954-1100',
     'DN 18:30 3N 5N 19:30', 'DM 10:00', '2º Domingo 14:00', 'Antônio Carlos Ferreira', 'Luiz Fernando Costa', 'João Batista Alves', 'Renato Dias', 'Edson Ribeiro', 'Sérgio Luiz Martins',
     'f', 'f', 't', 1, 1, 1, '2022-11-03', 'f', NULL, 102, 12, '', 0, -23.5134, -46.5886, 1),
    (3, 'Vila Maria', 'Rua Curuçá', '1250', 1, 'Fundos', '02116-000', '', '',
     'DT 15:00 4N 6N 19:30', '', '', 'Antônio Carlos Ferreira', '', 'Pedro Augusto Moreira', '', '', '',
     'f', 'f', 'f', 2, 1, 1, '', 'f', NULL, NULL, 0, 'ocg-1003', 0, -23.5180, -46.5790, 2),
    (4, 'Pinheiros', 'Rua Cardeal Arcoverde', '1911', 1, '', '05407-003', 'CP 1234', '(11) 3031-2200',
     'DM 9:00 DN 18:30 2N 4N 6N 19:30', 'DM 10:00', '3º Sábado 15:00', 'Rubens Oliveira', 'Fábio Teixeira', 'André Luiz Camargo', 'Thiago Mendes', 'Wagner Pires', 'Sérgio Luiz Martins',
     'f', 't', 'f', 1, 1, 1, '2023-02-18', 'f', NULL, 103, 13, 'ocg-1004', 0, -23.5670, -46.6920, 1),
    (5, 'Santana', 'Rua Voluntários da Pátria', '3300', 1, '', '02401-000', '', '(11) 2281-3300',
     'DN 18:30 3N 5N SN 19:30', 'ST 15:00', '', 'Rubens Oliveira', 'Gilberto Ramos', 'Márcio Azevedo', '', 'Celso Barbosa', '',
     'f', 'f', 't', 3, 1, 1, NULL, 'f', NULL, NULL, 0, '', 505, -23.5025, -46.6258, 1),
-- Campinas (2)
    (6, 'Centro', 'Rua Barão de Jaguara', '1100', 2, '', '13015-002', '', '(19) 3232-4400',
     'DM 9:00 DN 18:30 2N 4N 6N 19:30', 'DM 10:00', '1º Domingo 14:00', 'Benedito Aparecido Rocha', 'Osvaldo Pereira', 'Ricardo Santos', 'Felipe Moura', 'Valdir Cunha', 'Roberto Assis',
     't', 't', 'f', 1, 1, 1, '2023-07-01', 'f', NULL, 104, 14, 'ocg-2001', 506, -22.9056, -47.0608, 1),
    (7, 'Centro', 'Rua Dr. Quirino', '560', 2, '', '13015-080', '', '',
     '3N 5N 19:30 ST 15:00', '', '', 'Benedito Aparecido Rocha', '', '', '', '', '',
     'f', 'f', 'f', 2, 2, 1, '', 'f', NULL, NULL, 0, '', 507, -22.9010, -47.0570, 2),
    (8, 'Taquaral', 'Avenida Dr. Heitor Penteado', '740', 2, '', '13087-000', '', '(19) 3256-7700',
     'DN 18:30 2N 5N 19:30', 'DM 10:00', '', 'Benedito Aparecido Rocha', 'Cláudio Henrique', 'Everton Silva', 'Lucas Freitas', 'Nilton Araújo', '',
     'f', 'f', 't', 1, 1, 1, '2021-09-12', 'f', NULL, 105, 19, '', 0, -22.8722, -47.0533, 1),
-- Guarulhos (3)
    (9, 'Centro', 'Rua Dom Pedro II', '222', 3, '', '07011-000', '', '(11) 2408-5500',
     'DM 9:00 DN 18:30 3N 5N 19:30 SN 19:00', 'DM 10:00', '4º Sábado 15:00', 'Francisco Almeida', 'Hélio Gomes', 'Jair Domingues', 'Vitor Paiva', 'Adilson Rocha', 'Roberto Assis',
     't', 'f', 't', 1, 1, 1, '2022-03-30', 'f', NULL, 106, 15, '', 0, -23.4628, -46.5333, 1),
    (10, 'Vila Galvão', 'Rua Soldado Antônio Brito', '95', 3, '', '07071-000', '', '',
     '2N 4N 6N 19:30', '', '', 'Francisco Almeida', '', 'Rogério Lopes', '', '', '',
     'f', 'f', 'f', 4, 1, 6, NULL, 'f', NULL, NULL, 0, 'ocg-3002', 0, -23.4500, -46.5600, 3),
-- Curitiba (4)
    (11, 'Centro', 'Rua Emiliano Perneta', '880', 4, '', '80420-080', '', '(41) 3222-6600',
     'DM 9:00 DN 18:30 2N 4N 6N 19:30', 'DM 10:00', '2º Sábado 15:00', 'Gerson Kowalski', 'Leandro Becker', 'Ademir Schmidt', 'Rafael Zanetti', 'Ivo Mazur', 'Nelson Bortolini',
     't', 't', 't', 1, 1, 1, '2023-01-22', 'f', NULL, 107, 16, 'ocg-4001', 511, -25.4284, -49.2733, 1),
    (12, 'Boqueirão', 'Rua Professor Nivaldo Braga', '1500', 4, '', '81650-000', '', '(41) 3286-1200',
     'DN 18:30 3N 5N 19:30', 'DT 15:00', '', 'Gerson Kowalski', 'Mauro Fischer', 'Daniel Weber', '', 'Osni Kovalski', '',
     'f', 'f', 't', 2, 1, 1, '2020-08-15', 'f', NULL, NULL, 0, '', 512, -25.5030, -49.2390, 2),
    (13, 'Portão', 'Avenida República Argentina', '3100', 4, 'Sala 2', '80610-260', '', '',
     'DM 9:00 4N SN 19:30', '', '', 'Gerson Kowalski', '', 'Juliano Ribas', '', '', '',
     'f', 'f', 'f', 5, 3, 1, NULL, 'f', NULL, NULL, 20, '', 0, -25.4730, -49.2950, 1),
-- Londrina (5)
    (14, 'Centro', 'Rua Pernambuco', '455', 5, '', '86020-120', '', '(43) 3324-8800',
     'DN 18:30 2N 5N 19:30', 'DM 10:00', '3º Domingo 14:00', 'Valter Yamamoto', 'Ronaldo Pacheco', 'Edmilson Prates', 'Caio Nogueira', 'Jurandir Luz', 'Nelson Bortolini',
     't', 'f', 't', 1, 1, 1, '2022-06-05', 'f', NULL, 108, 17, '', 0, -23.3103, -51.1628, 1),
-- Foz do Iguaçu (6)
    (15, 'Vila Portes', 'Rua Tarobá', '700', 6, '', '85853-000', '', '',
     'DN 18:30 4N 19:30', '', '', 'Valter Yamamoto', '', 'Sidnei Vargas', '', '', '',
     'f', 'f', 'f', 3, 1, 1, NULL, 'f', NULL, NULL, 0, '', 515, -25.5163, -54.5854, 2),
-- Belo Horizonte (7)
    (16, 'Centro', 'Rua Tupis', '1020', 7, '', '30190-060', '', '(31) 3273-9900',
     'DM 9:00 DN 18:30 3N 5N 19:30 ST 15:00', 'DM 10:00', '1º Sábado 15:00', 'Geraldo Magela Reis', 'Wanderley Fonseca', 'Sebastião Nunes', 'Igor Campos', 'Raimundo Lacerda', 'Joaquim Drummond',
     't', 't', 'f', 1, 1, 1, '2023-04-09', 'f', NULL, 109, 18, 'ocg-7001', 516, -19.9191, -43.9386, 1),
    (17, 'Venda Nova', 'Rua Padre Pedro Pinto', '2200', 7, '', '31510-000', '', '',
     'DN 18:30 2N 6N 19:30', 'DM 10:00', '', 'Geraldo Magela Reis', 'Élcio Batista', 'Vicente Moreira', '', 'Genésio Prado', '',
     'f', 'f', 't', 2, 1, 1, '', 'f', NULL, NULL, 0, 'ocg-7002', 0, -19.8160, -43.9540, 1),
-- Uberlândia (8)
    (18, 'Centro', 'Avenida Afonso Pena', '1800', 8, '', '38400-128', '', '(34) 3235-1000',
     'DM 9:00 DN 18:30 3N 5N 19:30', 'DM 10:00', '2º Domingo 14:00', 'Otávio Rezende', 'Amauri Cardoso', 'Donizete Borges', 'Mateus Queiroz', 'Reinaldo Vilela', 'Joaquim Drummond',
     't', 'f', 't', 1, 1, 1, '2021-12-01', 'f', NULL, 110, 0, '', 518, -18.9186, -48.2772, 1),
-- Ciudad del Este (9), Paraguai
    (19, 'Centro', 'Avenida San Blas', '150', 9, '', '', '', '',
     'DN 18:30 4N 19:30', '', '', 'Valter Yamamoto', '', 'Ramón Benítez', '', '', '',
     'f', 'f', 'f', 2, 1, 1, NULL, 'f', NULL, 111, 21, '', 0, -25.5097, -54.6111, 2),
-- Asunción (10), Paraguai
    (20, 'San Vicente', 'Avenida Eusebio Ayala', '2850', 10, '', '', '', '',
     'DM 9:00 DN 18:30 5N 19:30', '', '', 'Valter Yamamoto', '', 'Hugo Giménez', '', '', '',
     'f', 'f', 'f', 5, 1, 1, NULL, 'f', NULL, NULL, 0, '', 520, -25.2920, -57.6040, 3);

COMMIT;
